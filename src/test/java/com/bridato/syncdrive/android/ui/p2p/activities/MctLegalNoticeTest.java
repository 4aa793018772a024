/*
 * Builds each of four pages and reads the URL its WebView last loaded. It maps that URL's file
 * name back to a raw resource, then checks the resource's text holds a paragraph tag and is longer
 * than 100 characters.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebView;

import com.bridato.syncdrive.android.ui.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The legal notice and the about, terms and privacy pages each load a page of the app's own whose
 * text is there to read.
 */
@RunWith(RobolectricTestRunner.class)
public class MctLegalNoticeTest {

    @Test
    public void eachTextPageShowsItsText() throws Exception {
        // The array is raw, so its assignment to Class<? extends MctLegalNotice> is unchecked;
        // every entry must extend MctLegalNotice for the result to be held as one.
        for (Class<? extends MctLegalNotice> page : new Class[] {MctLegalNotice.class, MctAboutActivity.class,
                MctTermsOfService.class, MctPrivacy.class}) {
            MctLegalNotice activity = Robolectric.buildActivity(page).setup().get();
            String url = shadowOf((WebView) activity.findViewById(R.id.bu)).getLastLoadedUrl();
            // file:///android_res/raw/<name>.html is the raw resource <name>
            String name = Uri.parse(url).getLastPathSegment().replace(".html", "");
            Resources resources = activity.getResources();
            try (InputStream in = resources.openRawResource(
                    resources.getIdentifier(name, "raw", activity.getPackageName()))) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // resource as one token.
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // The page's simple name is the failure message, so a failure names the page whose
                // text is short or has no paragraph.
                assertTrue(page.getSimpleName(), text.contains("<p>") && text.length() > 100);
            }
        }
    }
}

/*
 * Inflates one layout and reads one string through the generated R ids. A break anywhere between
 * the resource table, the R class and Robolectric's resource loading then shows up as an inflation
 * failure, a wrong view type or a wrong string.
 */
package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource chain: aapt's table, the generated R of the screens' package, and Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void pinEntryLayoutInflatesWithItsFieldAndTitle() {
        Context context = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(context).inflate(R.layout.client_pin_entry, null);
        assertTrue(root.findViewById(R.id.pin_entry_field) instanceof EditText);
        assertEquals("Enter PIN", context.getString(R.string.pin_entry_title));
    }
}

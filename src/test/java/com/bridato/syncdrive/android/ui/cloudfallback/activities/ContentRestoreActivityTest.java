/*
 * Drives the cloud screens end to end under Robolectric, with shadows for system services,
 * wallpaper and media scanning. Each test fills the phone through TestPhone, starts a local cloud
 * server over a temporary folder, and then starts the launcher service in a mode and follows the
 * screens with openNextScreen. The restore test backs the phone up, deletes its contacts, and
 * checks the listed categories, the restored contact rows and the downloaded photo. The upload
 * test checks the same listing, then the photo and the contacts file written into the cloud
 * folder.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import static com.minonia.testing.AndroidServices.openNextScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.dv.DvCloudServer;
import com.minonia.mct.android.ui.launcher.TMODvConfiguration;
import com.minonia.mct.sdk.Mct;
import com.minonia.testing.AndroidServices;
import com.minonia.testing.CloudStorage;
import com.minonia.testing.FakeMediaScanner;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.TestPhone;
import com.minonia.testing.TransferPhone;
import com.minonia.util.LogImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The cloud storage's stand-in and the cloud screens, started as a calling app starts the launcher
 * service: the restore start lists the cloud copy's categories, Restore runs the restore and its
 * summary follows, with the copy's contacts and photo on the phone; the upload start lists the
 * phone's categories, and Upload puts the phone's content in the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidServices.class, FakeWallpaperManager.class, FakeMediaScanner.class})
public class ContentRestoreActivityTest {

    // Both tests expect this exact listing, so the category counts TestPhone.fill produces, their
    // order and the trailing newline must all match the screen's text.
    private static final String LISTED = "Messages: 3\nContacts: 2\nSettings: 2\nCall logs: 2\nDocuments: 1\nVideos: 1\nMusic: 1\nPhotos: 1\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File photo;
    private File cloud;
    private DvCloudServer server;

    @Before
    public void fill() throws Exception {
        // Launcher state is dropped both before and after each test so nothing left by one test
        // carries into the next.
        AndroidServices.dropLauncherState();
        photo = new File(folder.newFolder(), "IMG_1.jpg");
        TestPhone.fill(app, photo.getParentFile());
        // The server is started on the parent folder, while the upload test reads the uploaded
        // files from this child folder named access-token.
        cloud = new File(folder.newFolder(), "access-token");
        server = CloudStorage.start(app, cloud.getParentFile());
    }

    @After
    public void end() throws Exception {
        // The server stops first and the transfer threads after it, so no background work runs on
        // into the next test's freshly filled phone.
        server.stop();
        Mct.getInstance().stopThreads();
        AndroidServices.dropLauncherState();
    }

    @Test(timeout = 300000)
    public void aCloudRestoreFromTheLauncherBringsBackTheCopy() throws Exception {
        // a copy of this phone in the cloud; then the app ends and the phone loses its contacts
        TransferPhone.connect(app, Collections.<String>emptyList());
        LogImpl log = new LogImpl();
        // The backup is taken while the phone still holds its contacts, and the threads are
        // stopped afterwards so the later launcher start begins with no transfer running.
        CloudStorage.backUp(app, log, CloudStorage.manager(app, log));
        Mct.getInstance().stopThreads();
        // Deleting every data row means the later row check depends only on what the restore
        // writes; the four rows expected are two names and two numbers.
        app.getContentResolver().delete(Uri.parse("content://com.android.contacts/data"), null, null);

        // The target mode leads to the restore screen, while the source mode in the upload test
        // leads to the upload screen.
        app.startService(CloudStorage.launcherStart(app, "target"));
        ContentRestoreActivity start = openNextScreen(null, ContentRestoreActivity.class);
        assertFalse(start.isFinishing());
        assertEquals(LISTED, ((TextView) start.findViewById(R.id.cloud_content_text)).getText().toString());
        start.findViewById(R.id.cloud_content_button).performClick();
        RestoreInProgressActivity progress = openNextScreen(start, RestoreInProgressActivity.class);
        assertFalse(progress.isFinishing());
        assertFalse(openNextScreen(progress, RestoreCompletedActivity.class).isFinishing());

        // The restore goes on in the background after the summary screen opens, so the test polls
        // until the data table holds four rows before comparing them.
        TransferPhone.await("the contacts are restored",
                () -> TransferPhone.rows(app, "content://com.android.contacts/data", "_id", "data1").size() == 4);
        assertEquals(List.of("Ada Lovelace", "+15550001", "Alan Turing", "+15550002"),
                TransferPhone.rows(app, "content://com.android.contacts/data", "_id", "data1"));
        // The photo is expected under the download directory at its full original path, with
        // byte-for-byte identical content.
        assertArrayEquals(FileUtils.readFileToByteArray(photo), FileUtils.readFileToByteArray(
                new File(new TMODvConfiguration(app).getDownloadDirectory(), photo.getPath())));
    }

    @Test(timeout = 300000)
    public void anUploadFromTheLauncherPutsThePhonesContentInTheCloud() throws Exception {
        // The upload reads contacts and messages from the phone, so both permissions are granted
        // before the screen lists them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        // the phone has room in its download folder
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 1000, 1000, 1000);

        app.startService(CloudStorage.launcherStart(app, "source"));
        ContentUploadActivity upload = openNextScreen(null, ContentUploadActivity.class);
        assertFalse(upload.isFinishing());
        assertEquals(LISTED, ((TextView) upload.findViewById(R.id.cloud_content_text)).getText().toString());
        upload.findViewById(R.id.cloud_content_button).performClick();

        // the copy's inventory goes up last
        TransferPhone.await("the upload ends", () -> new File(cloud, "inventory.txt").exists());
        // Uploaded files keep their full device path below the cloud folder.
        assertArrayEquals(FileUtils.readFileToByteArray(photo), FileUtils.readFileToByteArray(new File(cloud, photo.getPath())));
        // Contacts go up as one vCard file placed at the app's cache path, so both names filled in
        // by TestPhone must appear in it; the file content is the failure message.
        String contacts = FileUtils.readFileToString(new File(cloud, app.getCacheDir() + "/contacts.vcf"), StandardCharsets.UTF_8);
        assertTrue(contacts, contacts.contains("Ada Lovelace") && contacts.contains("Alan Turing"));
    }
}

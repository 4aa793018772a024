package com.minonia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollectionTest;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The source phone of a transfer pair, run in a JVM of its own (Mct and the transfer service are
 * singletons): a target's test starts it with start(). It holds two contacts (one with two
 * numbers and an email), two SMS, two calls, two photos, a video and its sound and display
 * settings, scans them and serves them as the app's source does, and plays the source's screens:
 * it takes the PIN the service broadcasts as the pairing key and hands its data collection to the
 * service. Through files in its folder it tells its port ("port"), the PIN ("pin") and what its
 * screens see ("events": "screen ACTION", "progress CATEGORY done/total"), and takes the commands
 * "stop-server" and "quit". Its external storage, which holds the media and the OTG responder
 * folder, is the folder "storage" in its folder (a target's USB device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeMediaScanner.class, FakeWallpaperManager.class})
public class SourcePhone {

    /** The photos' and the video's contents: deterministic, larger than a pipe's buffer. */
    public static byte[] content(String name) {
        byte[] bytes = new byte[name.endsWith(".jpg") ? 200 * 1024 : 1024];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    public static final List<String> PHOTOS = Arrays.asList("beach.jpg", "hills.jpg");

    /** The contacts' data rows (names, numbers, email) as a target that restored them holds them. */
    public static final List<String> CONTACT_DATA = Arrays.asList("Ada Lovelace", "+15550001", "+15550009", "ada@example.org",
            "Alan Turing", "+15550002");

    private File dir;
    private Process process;

    /** Starts a source phone working in the folder; its scan leaves out music, documents and settings. */
    public static SourcePhone start(File dir) throws Exception {
        return start(dir, "music.sync,document.sync,settings.sync,wifi");
    }

    /** Starts a source phone whose scan leaves out the categories (comma-separated). */
    public static SourcePhone start(File dir, String excluded) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>(Arrays.asList(java, "-Xmx2g",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Dsource.dir=" + dir.getAbsolutePath(),
                "-Dsource.excluded=" + excluded));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("robolectric.")) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        command.addAll(Arrays.asList("-cp", classPath, SourcePhone.class.getName()));
        SourcePhone source = new SourcePhone();
        source.dir = dir;
        source.process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, "source.log")).start();
        return source;
    }

    /** The port the source serves on, once it has scanned its content. */
    public int port() throws Exception {
        return Integer.parseInt(read("port"));
    }

    /** The PIN the source shows, once a target has asked for one. */
    public String pin() throws Exception {
        return read("pin");
    }

    /** Tells the source to stop its server (as its cancel screen does), or to quit. */
    public void command(String name) throws Exception {
        FileUtils.touch(new File(dir, name));
    }

    /** What the source's screens have seen so far. */
    public List<String> events() throws Exception {
        File events = new File(dir, "events");
        return events.exists() ? FileUtils.readLines(events, StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /** Waits until the source's screens have seen the event. */
    public void await(String event) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !events().contains(event); Thread.sleep(50)) {
            assertTrue("the source sees " + event + "; it saw " + events(), System.currentTimeMillis() < end);
        }
    }

    /** Ends the source. */
    public void quit() throws Exception {
        command("quit");
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    private String read(String name) throws Exception {
        File file = new File(dir, name);
        for (long end = System.currentTimeMillis() + 120000; !file.exists(); Thread.sleep(50)) {
            assertTrue("the source writes " + name, System.currentTimeMillis() < end && process.isAlive());
        }
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(SourcePhone.class).wasSuccessful() ? 0 : 1);
    }

    private Application context;

    /** Writes the file whole at once, for the target that waits for it. */
    private void publish(String name, String value) throws Exception {
        File written = new File(dir, name + ".part");
        FileUtils.writeStringToFile(written, value, StandardCharsets.UTF_8);
        assertTrue(written.renameTo(new File(dir, name)));
    }

    private void event(String event) throws Exception {
        FileUtils.writeStringToFile(new File(dir, "events"), event + "\n", StandardCharsets.UTF_8, true);
    }

    /** The source phone's content. */
    private void fill() throws Exception {
        TransferPhone.registerProviders();
        String[] names = {"Ada Lovelace", "Alan Turing"};
        for (int id = 1; id <= names.length; id++) {
            String[] name = names[id - 1].split(" ");
            TransferPhone.insert(context, "content://com.android.contacts/raw_contacts", "_id", id, "contact_id", id);
            TransferPhone.insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id, "mimetype",
                    StructuredName.CONTENT_ITEM_TYPE, "data1", names[id - 1], "data2", name[0], "data3", name[1]);
            TransferPhone.insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id, "mimetype",
                    Phone.CONTENT_ITEM_TYPE, "data1", "+1555000" + id, "data2", Phone.TYPE_MOBILE);
            TransferPhone.insert(context, "content://sms", "address", "+1555000" + id, "body", "hello " + name[0], "type", 1,
                    "date", 1000L * id, "thread_id", id, "read", 1);
            TransferPhone.insert(context, "content://call_log/calls", "number", "+1555000" + id, "date", 2000L * id, "duration", 60 * id,
                    "type", id);
        }
        // Ada has a second number and an email
        TransferPhone.insert(context, "content://com.android.contacts/data", "raw_contact_id", 1, "contact_id", 1, "mimetype",
                Phone.CONTENT_ITEM_TYPE, "data1", "+15550009", "data2", Phone.TYPE_WORK);
        TransferPhone.insert(context, "content://com.android.contacts/data", "raw_contact_id", 1, "contact_id", 1, "mimetype",
                Email.CONTENT_ITEM_TYPE, "data1", "ada@example.org", "data2", Email.TYPE_HOME);
        // the sound and display settings: a screen timeout, the ringtone "Bells" as both tones
        Uri bells = TransferPhone.ringtone(context, "Bells");
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, bells.toString());
        Settings.System.putString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND, bells.toString());
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        List<String> media = new ArrayList<String>(PHOTOS);
        media.add("party.mp4");
        for (String name : media) {
            File file = new File(dir, "storage/media/" + name);
            FileUtils.writeByteArrayToFile(file, content(name));
            TransferPhone.insert(context, "content://media/external/" + (name.endsWith(".jpg") ? "images" : "video") + "/media",
                    "_data", file.getAbsolutePath(), "_size", file.length());
        }
    }

    @Test
    public void serve() throws Exception {
        dir = new File(System.getProperty("source.dir"));
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(new File(dir, "storage").toPath());
        fill();
        final TransferServiceRemoteInterface service = TransferPhone.connect(context,
                new ArrayList<String>(Arrays.asList(System.getProperty("source.excluded").split(","))));

        // The PIN screen shows the PIN and pairs with it as the key.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    service.setEncryptionKey(intent.getStringExtra("pin"));
                    publish("pin", intent.getStringExtra("pin"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"));
        // The transfer screen shows the target's progress.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Status status = (Status) intent.getBundleExtra("progress").getSerializable("item_status");
                try {
                    for (ItemCategory category : status.getCategories()) {
                        event("progress " + category.getName() + " " + category.getCompletedFiles() + "/"
                                + category.getTotalFiles());
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("com.minonia.p2p.ACTION_GLOBAL_PROGRESS"));

        // The OTG transfer screen hands the app's data collection to the service.
        service.setDataCollection(DataCollectionTest.filled("SourcePhone").toJson().toString());

        // Send: the server starts and the content is scanned.
        assertTrue(service.startServer(0, false));
        Mct.getInstance().getItemCollection("p2p", new NoProgress());
        publish("port", String.valueOf(service.getServerPort()));

        long end = System.currentTimeMillis() + 200000;
        while (!new File(dir, "quit").exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent screen = shadowOf(context).getNextStartedActivity(); screen != null;
                 screen = shadowOf(context).getNextStartedActivity()) {
                event("screen " + screen.getAction());
            }
            if (new File(dir, "stop-server").delete()) {
                service.stopServer();
                event("server stopped");
            }
            Thread.sleep(20);
        }
        service.stopServer();
        Mct.getInstance().stopThreads();
    }

}

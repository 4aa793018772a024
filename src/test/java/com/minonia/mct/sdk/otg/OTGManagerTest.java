/*
 * Drives OTGManager as the target against a source written into the same process. setUp writes the
 * source's folder (action files, status files, exported data, media on external storage), attaches
 * that storage as a USB device through UsbSource and pairs. While it pairs, a background thread
 * keeps the responder-action file present. The tests then scan or start a transfer and poll the
 * main looper until the manager's flags clear. The target's actions show as removed action files.
 * UsbSource.dropOtgManager runs before initialize, and release after each test.
 */
package com.minonia.mct.sdk.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.p2p.containers.Item;
import com.minonia.testing.UsbSource;
import com.minonia.util.LogImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The target scans a USB device whose storage is a folder written the way a source run writes it;
 * the target's actions show on the source as missing action files.
 */
@RunWith(RobolectricTestRunner.class)
public class OTGManagerTest {

  /**
   * One action file is written per name. findActionFile matches a file by the name followed by a
   * hyphen.
   */
  private static final String[] ACTIONS = {"start-transfer-action", "stop-transfer-action",
      "cancel-transfer-action", "app-exit-action", "get-items-action", "get-sourceinfo-action",
      "get-sourcedc-action", "device-linked-action", "responder-action"};

  private Context context;
  private DB db;
  private OTGManager manager;
  private String responderFolder;
  /**
   * Watches the responder-action file every 100 ms and writes it anew when it disappears; tearDown
   * interrupts it.
   */
  private Thread responder;

  /**
   * The folder must be written before plugging in: plugSourceIn calls getPath on the
   * responder-action file that writeSourceFolder creates.
   */
  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    UsbSource.dropOtgManager();
    db = new DB_TARGET_SIDE(context);
    manager = OTGManager.initialize(context, new LogImpl(), db);
    writeSourceFolder();
    plugSourceIn();
  }

  @After
  public void tearDown() {
    // The responder may not exist if setUp failed before plugSourceIn started it.
    if (null != responder) {
      responder.interrupt();
    }
    manager.release();
  }

  @Test
  public void scanListsTheSourcesMediaAndStandardItems() throws Exception {
    manager.startScan();
    // The scan runs off the test thread, so the test pumps the main looper until both scan flags
    // are false.
    idleUntil(() -> !manager.scanInProgress && !manager.standardScanInProgress);

    // Ten categories: the four media folders written to external storage plus the six standard
    // items from the status string, with mms.sync.attachments a category of its own.
    assertEquals(new HashSet<>(Arrays.asList("photos.sync", "music.sync", "videos.sync",
            "document.sync", "contacts.sync", "sms.sync", "mms.sync", "mms.sync.attachments",
            "calllogs.sync", "settings.sync")),
        db.getItemsByCategory().keySet());
    // Media paths are relative to the attached storage root, so DCIM/photo.jpg written under
    // external storage reads back as /DCIM/photo.jpg.
    assertEquals("/DCIM/photo.jpg", db.getItemMap("photos.sync").values().iterator().next().getPath());
    // Count 3 comes from "sms.sync:3:0" in the standard items status. The path is
    // S1-sms.sync.json, the name the file was given in the responder folder, placed in the
    // target's cache directory.
    Item sms = db.getItemMap("").get("sms.sync");
    assertEquals(3, sms.getCount());
    assertEquals(new File(context.getCacheDir(), "S1-sms.sync.json").getPath(), sms.getPath());
  }

  @Test
  public void startTransferTakesTheSourcesStartActionFile() throws Exception {
    manager.startTransfer();
    // startTransfer returns before its action is done; actionRunning clears when it finishes.
    idleUntil(() -> !manager.actionRunning);

    // Starting takes only the source's start-transfer file; stop-transfer's stays in place.
    assertFalse(actionFileExists("start-transfer-action"));
    assertTrue(actionFileExists("stop-transfer-action"));
  }

  /** Writes the source's side as a source run does: action files, data and status files, media. */
  private void writeSourceFolder() throws Exception {
    // The folder path is kept for findActionFile, which lists it directly.
    responderFolder = OTGManager.createResponderFolder();
    for (final String action : ACTIONS) {
      // Each action file holds "1"; the responder thread writes "2" when it replaces
      // responder-action.
      write(new File(OTGManager.createStatusFileName(action)), "1");
    }
    // Each export is written to the cache directory with its own name as content, then copied into
    // the responder folder under the S1- prefix that the status strings below name.
    for (final String name : new String[] {"contacts.sync.vcf", "sms.sync.json", "mms.sync.json",
        "mms.sync.attachments.zip", "calllogs.sync.json", "settings.sync.json"}) {
      final File file = new File(context.getCacheDir(), name);
      write(file, name);
      OTGManager.copyToResponder(file, "S1-" + name);
    }
    // Entries are colon-separated fields, each entry ended by a semicolon. The second field is the
    // count the scan reports, so sms.sync:3 gives the 3 the scan test checks.
    OTGManager.writeStandardItemsStatus(
        "contacts.sync:2:0;sms.sync:3:0;mms.sync:1:0;mms.sync.attachments:1:0;calllogs.sync:4:0;settings.sync:1:0;"
            .getBytes());
    // Each status write runs on statusWriterThread. Joining after each one waits for it to finish
    // before the next starts, so all five status files are complete before plugSourceIn.
    OTGManager.statusWriterThread.join();
    // The status is "ready:" followed by the responder file names, colon-separated; messages lists
    // all three of its files.
    OTGManager.writeContactsStatus("ready:S1-contacts.sync.vcf".getBytes());
    OTGManager.statusWriterThread.join();
    OTGManager.writeMessagesStatus(
        "ready:S1-sms.sync.json:S1-mms.sync.json:S1-mms.sync.attachments.zip".getBytes());
    OTGManager.statusWriterThread.join();
    OTGManager.writeCallsStatus("ready:S1-calllogs.sync.json".getBytes());
    OTGManager.statusWriterThread.join();
    OTGManager.writeSettingsStatus("ready:S1-settings.sync.json".getBytes());
    OTGManager.statusWriterThread.join();
    // One file per media folder; only their presence and paths are checked.
    final File storage = Environment.getExternalStorageDirectory();
    write(new File(storage, "DCIM/photo.jpg"), "jpeg");
    write(new File(storage, "Music/song.mp3"), "mp3");
    write(new File(storage, "Movies/clip.mp4"), "mp4");
    write(new File(storage, "Documents/notes.pdf"), "pdf");
  }

  /**
   * Attaches the source over USB with its storage as the device's, and pairs the target with it
   * while the source's responder answers (a missing responder-action file is written anew).
   */
  private void plugSourceIn() throws Exception {
    // The source folder and the media written above are all under external storage, which becomes
    // the attached device's storage.
    UsbSource.attach(context, Environment.getExternalStorageDirectory());

    // A one-element array lets the lambda change the path it watches. Each rewrite takes a new
    // name from createStatusFileName, so the watched path must follow it.
    final String[] file = {findActionFile("responder-action").getPath()};
    responder = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        if (!new File(file[0]).exists()) {
          file[0] = OTGManager.createStatusFileName("responder-action");
          write(new File(file[0]), "2");
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    responder.start();
    // The device is looked up from the USB state UsbSource.attach set up. setUp fails unless a
    // responder folder is active once onOtgModeChanged returns.
    manager.onOtgModeChanged(OTGManager.findOtgDevice(context));
    assertNotNull(manager.findActiveResponderFolder());
  }

  private boolean actionFileExists(final String action) {
    return null != findActionFile(action);
  }

  private File findActionFile(final String action) {
    // The first file whose name starts with the action and a hyphen is returned. Null means that
    // action's file has been taken.
    for (final File file : new File(responderFolder).listFiles()) {
      if (file.getName().startsWith(action + "-")) {
        return file;
      }
    }
    return null;
  }

  /**
   * Parent folders are made first so nested paths like DCIM/photo.jpg work. Checked exceptions are
   * wrapped in IllegalStateException so the responder lambda, which cannot throw them, can call
   * this.
   */
  private static void write(final File file, final String text) {
    try {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Polls every 50 ms, idling the main looper each round so work posted there runs, and fails with
   * "timed out" after 60 s. The condition is checked before the deadline, so a condition already
   * true returns at once.
   */
  private static void idleUntil(final BooleanSupplier done) throws InterruptedException {
    final long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}

/*
 * Drives a USB OTG link to an MTP device through one singleton. On device arrival a background
 * thread picks the newest SncrOtgResponderMTP-<number> folder on the storage roots, deletes its
 * responder-action files and accepts the folder once a new one appears. startScan runs two
 * parallel tasks, a walk of every storage into media lists and a poll of timestamped .syn status
 * files in that folder, and both pass results to the DB. Static methods create such a folder on
 * local external storage and copy status files into it in call order. Actions are sent by deleting
 * action-named files in the device's folder.
 */
package com.minonia.mct.sdk.otg;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.p2p.containers.Item;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Is its own MtpClient listener, so the device callbacks below receive the base client's events;
 * the one instance is shared through the static instance field.
 */
public class OTGManager extends MtpClient implements MtpClient.Listener {

  /**
   * Set by getInstance or initialize and cleared by release; isActive reports whether it is set,
   * and static helpers such as writeStatusAsync and stopClient read it.
   */
  private static OTGManager instance = null;
  static Thread deviceThread = null;
  /**
   * Local path of the folder made by createResponderFolder, ending in a separator so file names
   * can be appended directly; null until then, and reset by each new instance. While it is null,
   * copyToResponder does nothing and createStatusFileName returns null.
   */
  static String responderFolder = null;
  static Thread statusWriterThread = null;
  /**
   * Each media category has a list of transferable items, which the DB receives, and a protected
   * list for items marked non-transferable; the protected lists and otherItems stay null until the
   * first media scan creates them.
   */
  List<OTGMtpObjectInfo> videos = new ArrayList<>(), protectedVideos;
  List<OTGMtpObjectInfo> photos = new ArrayList<>(), protectedPhotos;
  List<OTGMtpObjectInfo> music = new ArrayList<>(), protectedMusic;
  List<OTGMtpObjectInfo> documents = new ArrayList<>(), protectedDocuments;
  List<OTGMtpObjectInfo> otherItems, protectedOtherItems;
  /**
   * Category files found by the standard scan; rebuilt on every poll pass and handed to the DB
   * only when that scan succeeds.
   */
  List<OTGMtpObjectInfo> standardItems;
  private UsbDevice usbDevice = null;
  /**
   * Set by onDeviceAdded or opened on demand by startScan and findActiveResponderFolder;
   * onDeviceRemoved clears it only for the same device.
   */
  MtpDevice mtpDevice = null;
  /**
   * scanFinished becomes true only when a media scan returns 1, and waitForScan returns it;
   * hasItems is raised by addItem during that scan.
   */
  boolean scanFinished = false, hasItems = false;
  /**
   * Both are raised by startScan before the tasks start and lowered by each task when it ends;
   * waitForScan polls until both are false.
   */
  boolean scanInProgress = false, standardScanInProgress = false;
  /**
   * Raised when the contacts or messages status contains denied: rather than ready:, and cleared
   * by startScan.
   */
  boolean contactsDenied = false, messagesDenied = false;
  /**
   * Set by findActiveResponderFolder and used for every later listing of the responder folder.
   */
  int storageId = 0, responderHandle = 0, responderParentHandle = 0;
  /**
   * Filled by findActiveResponderFolder once a new responder-action file shows the folder is in
   * use; null before that.
   */
  String activeFolderName = null, activeFolderPath = null;
  MtpObjectInfo activeFolderInfo = null;
  /**
   * Prefix of every progress broadcast. The standard scan first sets it to all four standard
   * categories with count 1 and updating flag 1, then replaces it with each status it reads.
   */
  String statusText = "";
  /**
   * Item counts per standard category, parsed from standard-items-status and attached to the
   * category items that the second polling loop adds.
   */
  int contactsCount = 0, contactsNonTransferrableCount = 0, smsCount = 0;
  int mmsCount = 0, mmsAttachmentsCount = 0, callLogsCount = 0, settingsCount = 0;
  /**
   * Raised when an action is started and lowered when an action task finishes.
   */
  boolean actionRunning = false;
  Context context;
  Log logger;
  DB db;

  /**
   * Any of context, logger or db may be null here; getInstance passes nulls and initialize can
   * fill them in later.
   */
  private OTGManager(final Context context, final Log logger, final DB db) {
    super(context);
    this.context = context;
    this.logger = logger;
    this.db = db;
    // A new instance starts without a local responder folder, even if an earlier instance had made
    // one.
    responderFolder = null;
    addListener(this);
  }

  public static boolean isActive() {
    return null != instance;
  }

  /**
   * Returns the first attached USB device that isMtpDevice accepts, in the map's iteration order,
   * or null when there is none; null entries are skipped.
   */
  public static UsbDevice findOtgDevice(final Context context) {
    UsbDevice ret = null;
    final UsbManager usbConnectionManager;
    usbConnectionManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    final HashMap<String, UsbDevice> usbDeviceList = usbConnectionManager.getDeviceList();
    for (final UsbDevice aUsbDevice : usbDeviceList.values()) {
      if (null == aUsbDevice) {
        continue;
      }
      if (true == isMtpDevice(aUsbDevice)) {
        ret = aUsbDevice;
        break;
      }
    }
    if (ret == null) {
      android.util.Log.d("MCTSDK-OTG", "Cannot find any available OTG device.");
    } else {
      android.util.Log.d("MCTSDK-OTG", "Found the device");
    }
    return ret;
  }

  /**
   * Closes the client and drops the singleton, so the next getInstance or initialize builds a
   * fresh instance, which also clears responderFolder.
   */
  public final void release() {
    close();
    instance = null;
  }

  /**
   * Builds an instance with no context, logger or DB if none exists; initialize must supply them
   * before scanning, broadcasting or writing status.
   */
  public static OTGManager getInstance() {
    if (null == instance) {
      instance = new OTGManager(null, null, null);
    }
    return instance;
  }

  /**
   * The first call builds the instance; later calls replace only the collaborators passed
   * non-null, so initialize(null, null, db) swaps just the DB.
   */
  public static OTGManager initialize(
      final Context context, final Log logger, final DB db) {
    if (null == instance) {
      instance = new OTGManager(context, logger, db);
    } else {
      if (null != context) {
        instance.context = context;
      }
      if (null != logger) {
        instance.logger = logger;
      }
      if (null != db) {
        instance.db = db;
      }
    }
    return instance;
  }

  @Override
  public final void onDeviceAdded(final UsbDevice device, final MtpDevice deviceMtp) {
    // Only the first device is taken; another device arriving while mtpDevice is set is ignored
    // until onDeviceRemoved clears it.
    if (null == mtpDevice) {
      mtpDevice = deviceMtp;
      usbDevice = device;
      android.util.Log.i("MCTSDK-OTG", "OTGManager OTG deviceAdded " + usbDevice.getDeviceName());
      // A search still running for an earlier device is interrupted; findActiveResponderFolder
      // returns null and waitForResponderFolder false when their sleep is interrupted.
      if (null != deviceThread) {
        deviceThread.interrupt();
        deviceThread = null;
      }
      // The search sleeps and polls for many seconds, so it runs on its own thread. If the first
      // pass finds nothing and the thread wasn't interrupted, waitForResponderFolder calls the
      // search up to 21 more times.
      deviceThread = new Thread(new Runnable() {
        @Override
        public void run() {
          if (null == findActiveResponderFolder() && !Thread.currentThread().isInterrupted()) {
            waitForResponderFolder();
          }
        }
      });
      deviceThread.start();
    }
  }

  @Override
  public final void onDeviceRemoved(final UsbDevice device, final MtpDevice deviceMtp) {
    // Only the MTP handle is dropped; usbDevice stays set, so isDeviceAttached still reports true
    // until onOtgModeChanged passes null.
    if (deviceMtp == mtpDevice) {
      mtpDevice = null;
      android.util.Log.i("MCTSDK-OTG", "OTGManager OTG deviceRemoved " + device.getDeviceName());
    }
  }

  @Override
  public final void onOtgModeChanged(final UsbDevice usbDevice) {
    if (null == usbDevice) {
      android.util.Log.i("MCTSDK-OTG", "usbDevice setOTGMode TURNED OFF");
    } else {
      android.util.Log.i("MCTSDK-OTG", "usbDevice setOTGMode TURNED ON " +
          usbDevice.getDeviceName());
    }
    // A null device here, sent when OTG mode turns off, makes isDeviceAttached false.
    this.usbDevice = usbDevice;
  }

  /** The buttons are the screens'; OTGManager has none. */
  @Override
  public final void enableButtons() {
  }

  @Override
  public final void disableButtons() {
  }

  /**
   * Attachment is judged by usbDevice alone, not by whether an MTP session is open.
   */
  public final boolean isDeviceAttached() {
    return null != usbDevice;
  }

  public final UsbDevice getUsbDevice() {
    if (!isDeviceAttached()) {
      return null;
    }
    return usbDevice;
  }

  public final String getDeviceName() {
    return usbDevice == null ? null : usbDevice.getDeviceName();
  }

  /**
   * Appends the media category counts to the given prefix and broadcasts the result. Every shown
   * call passes statusText and 50, so receivers get 50 on each update. Needs a context.
   */
  private void sendProgressBroadcast(String partialInventory, final int percentComplete) {
    final String ACTION_GET_CONTENT_PROGRESS =
        "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS";
    final String ACTION_GET_CONTENT_PROGRESS_EXTRA =
        "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS.EXTRA";
    final String ACTION_GET_CONTENT_PROGRESS_PERCENTAGE_EXTRA =
        "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA";
    // The media scan's flag alone decides the updating symbol for all four media categories.
    String updatingSymbol = "0";
    if (true == scanInProgress) {
      updatingSymbol = "1";
    }
    // Each category is appended as "name:count:updating;", e.g. "photos.sync:3:1;". Without an
    // attached device all four categories are reported, even at zero; with one, only non-empty
    // categories are. The media lists exist from the start, as the standard scan may report
    // before the media scan has begun.
    if (!isDeviceAttached()) {
      partialInventory += "photos.sync:";
      partialInventory += photos.size() + ":";
      partialInventory += updatingSymbol + ";";
      partialInventory += "videos.sync:";
      partialInventory += videos.size() + ":";
      partialInventory += updatingSymbol + ";";
      partialInventory += "music.sync:";
      partialInventory += music.size() + ":";
      partialInventory += updatingSymbol + ";";
      partialInventory += "document.sync:";
      partialInventory += documents.size() + ":";
      partialInventory += updatingSymbol + ";";
    } else {
      if (photos.size() > 0) {
        partialInventory += "photos.sync:";
        partialInventory += photos.size() + ":";
        partialInventory += updatingSymbol + ";";
      }
      if (videos.size() > 0) {
        partialInventory += "videos.sync:";
        partialInventory += videos.size() + ":";
        partialInventory += updatingSymbol + ";";
      }
      if (music.size() > 0) {
        partialInventory += "music.sync:";
        partialInventory += music.size() + ":";
        partialInventory += updatingSymbol + ";";
      }
      if (documents.size() > 0) {
        partialInventory += "document.sync:";
        partialInventory += documents.size() + ":";
        partialInventory += updatingSymbol + ";";
      }
    }
    // The same inventory string goes under two keys, as a serializable under the EXTRA key and as
    // a string under partial-inventory, next to the percentage.
    final Bundle b = new Bundle();
    if (null != partialInventory) {
      b.putSerializable(ACTION_GET_CONTENT_PROGRESS_EXTRA, partialInventory);
    }
    b.putInt(ACTION_GET_CONTENT_PROGRESS_PERCENTAGE_EXTRA, percentComplete);
    b.putString("partial-inventory", partialInventory);
    final Intent i = new Intent(ACTION_GET_CONTENT_PROGRESS);
    i.putExtras(b);
    context.sendBroadcast(i);
  }

  public final boolean isContactsDenied() {
    return contactsDenied;
  }

  public final boolean isMessagesDenied() {
    return messagesDenied;
  }

  /**
   * Returns the text of the newest status file for one status name, or null. A file matches when
   * its name contains statusItem; stripping statusItem- and .syn must leave a number, and the
   * highest number wins. The chosen file is read whole from the device by its handle and size and
   * decoded with the platform default charset.
   */
  private String retrieveStatusData(final String statusItem, final List<MtpObjectInfo> list) {
    MtpObjectInfo item = null;
    if (null != list) {
      long latestSyn = -1, currentSyn;
      String startsWith, nameOfItem;
      if (null != list) {
        for (final MtpObjectInfo objectInfo : list) {
          nameOfItem = objectInfo.getName();
          if (true == nameOfItem.contains(statusItem)) {
            try {
              // For contacts-status-42.syn this gives 42; a name that leaves anything but a
              // number, such as old-contacts-status-42.syn giving old-42, is skipped.
              currentSyn = Long.parseLong(nameOfItem.replace(statusItem + "-", "").replace(".syn", ""));
            } catch (NumberFormatException e) {
              continue;
            }
            if (currentSyn > latestSyn) {
              latestSyn = currentSyn;
              item = objectInfo;
            }
          }
        }
        // A best number of zero or below counts as no file, so a status file stamped 0 is never
        // read.
        if (0 >= latestSyn) {
          item = null;
        }
      } else {
        item = null;
      }
      startsWith = null;
      if (null != item) {
        android.util.Log.i("MCTSDK-OTG", "otg_populate  retrieveStatusData name: " +
            item.getName());
        android.util.Log.i("MCTSDK-OTG", "otg_populate  retrieveStatusData handle: " +
            item.getObjectHandle());
        android.util.Log.i("MCTSDK-OTG", "otg_populate  retrieveStatusData size: " +
            item.getCompressedSize());
        if (null != item) {
          nameOfItem = getDeviceName();
          final int itemHandle = item.getObjectHandle();
          final int itemSize = item.getCompressedSize();
          byte data[] = null;
          // The read is skipped when the base client holds no device under this name, leaving the
          // result null.
          final MtpDevice device = getDevice(nameOfItem);
          if (null != device) {
            data = getObject(nameOfItem, itemHandle, itemSize);
          }
          if (null != data) {
            startsWith = new String(data);
            android.util.Log.i("MCTSDK-OTG", "otg_populate  retrieveStatusData DATA: " +
                startsWith);
          }
        }
      }
      return startsWith;
    }
    return null;
  }

  /**
   * Exact, case-sensitive name match; the first match wins and a null list gives null.
   */
  private static MtpObjectInfo findObjectByName(final String name, final List<MtpObjectInfo> list) {
    if (null != list) {
      for (final MtpObjectInfo rFile : list) {
        if (true == rFile.getName().contentEquals(name)) {
          return rFile;
        }
      }
    }
    return null;
  }

  // BEGIN ASYNC TASK

  private class OtgActionStartTask extends AsyncTask<String, Integer, Object> {

    /**
     * The flag is raised on construction as well as in onPreExecute, so it is set from the moment
     * runAction creates the task.
     */
    public OtgActionStartTask() {
      actionRunning = true;
    }

    @Override
    protected void onPreExecute() {
      actionRunning = true;
    }

    /**
     * str[0] is the action name. Every non-folder object in the responder folder whose name
     * contains it is deleted from the device, and the result of each delete is only logged. While
     * responderHandle is still 0 or -1, the listing goes to the storage root.
     */
    protected Object doInBackground(final String... str) {
      android.util.Log.i("MCTSDK-OTG", "OTG-TARGET: ACTION STARTED ");
      final String fileName = str[0];
      android.util.Log.i("MCTSDK-OTG", "OTG-TARGET: DELETING STATUS FILE (searching): " +
          fileName);
      List<MtpObjectInfo> foundFiles =
          OTGManager.this.listFilteredObjects(storageId, responderHandle, false, fileName);
      if (null != foundFiles) {
        boolean status = false;
        for (final MtpObjectInfo file : foundFiles) {
          android.util.Log.i("MCTSDK-OTG", "OTG-TARGET: DELETING STATUS FILE: " +
              file.getName());
          status = deleteObject(getDeviceName(), file.getObjectHandle());
          android.util.Log.i("MCTSDK-OTG", "OTG-TARGET: DELETING STATUS FILE: " +
              file.getName() + " result=" + status);
        }
      }
      // onPostExecute ignores this value and only lowers actionRunning.
      return (Integer) 1;
    }

    protected void onPostExecute(final Object result) {
      android.util.Log.i("MCTSDK-OTG", "OTG-TARGET: ACTION DONE ");
      actionRunning = false;
    }

  }

  private class OtgScanTask extends AsyncTask<MtpDevice, Integer, Object> {

    /**
     * The constructor clears the flags; executeOnExecutor then runs onPreExecute on the calling
     * thread before returning, so scanInProgress is true again once startScan has queued the task.
     */
    public OtgScanTask() {
      hasItems = false;
      scanInProgress = false;
    }

    @Override
    protected void onPreExecute() {
      scanInProgress = true;
    }

    /**
     * Returns 0 at once when the storage list can't be read; otherwise every list is created if
     * missing and then emptied, so each scan starts from nothing.
     */
    protected Object doInBackground(final MtpDevice... device) {
      android.util.Log.i("MCTSDK-OTG", "otg_populate SCAN STARTED ");
      final List<MtpStorageInfo> storageList = getStorageList(getDeviceName());
      if (null != storageList) {
        if (null == protectedVideos) {
          protectedVideos = new ArrayList<>();
        }
        if (null == videos) {
          videos = new ArrayList<>();
        }
        if (null == protectedMusic) {
          protectedMusic = new ArrayList<>();
        }
        if (null == music) {
          music = new ArrayList<>();
        }
        if (null == protectedPhotos) {
          protectedPhotos = new ArrayList<>();
        }
        if (null == photos) {
          photos = new ArrayList<>();
        }
        if (null == protectedDocuments) {
          protectedDocuments = new ArrayList<>();
        }
        if (null == documents) {
          documents = new ArrayList<>();
        }
        if (null == protectedOtherItems) {
          protectedOtherItems = new ArrayList<>();
        }
        if (null == otherItems) {
          otherItems = new ArrayList<>();
        }
        protectedVideos.clear();
        videos.clear();
        protectedDocuments.clear();
        documents.clear();
        protectedMusic.clear();
        music.clear();
        protectedPhotos.clear();
        photos.clear();
        protectedOtherItems.clear();
        otherItems.clear();
        // Each storage is walked from its root, passed as handle 0 and path "/".
        for (final MtpStorageInfo storageInfo : storageList) {
          android.util.Log.i("MCTSDK-OTG", "SCAN A STORAGE OBJECT " + storageInfo.getStorageId());
          OTGManager.this.scanFolder(storageInfo.getStorageId(), 0, "/");
        }
        // Returns 1 only when addItem accepted at least one transferable item, including ones that
        // went to otherItems; a device with only protected items or none gives 0.
        if (true == hasItems) {
          return (Integer) 1;
        }
      }
      return (Integer) 0;
    }

    protected void onPostExecute(final Object result) {
      Integer r = (Integer) result;
      android.util.Log.i("MCTSDK-OTG", "otg_populate  SCAN DONE ");
      scanInProgress = false;
      // On 0 nothing is broadcast, scanFinished stays false and the DB gets no media. On 1 the DB
      // receives the four transferable media lists; otherItems and the protected lists are not
      // passed.
      if ((int) r == 1) {
        sendProgressBroadcast(statusText, 50);
        scanFinished = true;
        db.addMediaItems(photos, music, videos, documents);
      }
    }

  }

  private class OtgStandardItemScanTask extends AsyncTask<MtpDevice, Integer, Object> {

    /**
     * Clears the flag; onPreExecute, which executeOnExecutor runs on the calling thread, raises it
     * again.
     */
    public OtgStandardItemScanTask() {
      standardScanInProgress = false;
    }

    @Override
    protected void onPreExecute() {
      standardScanInProgress = true;
    }

    /**
     * Two polling phases 5 seconds apart: first until standard-items-status lists every category
     * as well formed and not updating, then until a pass over the category status files finds no
     * error. Returns 1 on success and 0 when the responder listing is empty or missing or the
     * attempt budget is spent. The device argument isn't read; the responder folder fields are.
     */
    private Integer scanStandardItems(final MtpDevice device) {
      android.util.Log.i("MCTSDK-OTG", "otg_populate  STANDARD ITEM SCAN STARTED ");
      if (null == standardItems) {
        standardItems = new ArrayList<>();
      }
      standardItems.clear();
      // Shown in broadcasts until a real status is read, for instance in the media scan's progress
      // broadcasts.
      statusText =
          "contacts.sync:1:1;sms.sync:1:1;mms.sync:1:1;calllogs.sync:1:1;";
      // Category items record this cache directory, ending in a separator, as their path.
      String standardStatus, cacheStr = context.getCacheDir() + File.separator;
      int count = 0, responderPrepareStatusAttempts = 0;

      // wait until the source reports all standard categories as prepared
      while (true) {
        // Lists the responder folder chosen by findActiveResponderFolder; an empty or missing
        // listing ends the scan with 0 at once.
        final List<MtpObjectInfo> responderList =
            listObjects(storageId, responderParentHandle);
        if ((null == responderList) || (0 == responderList.size())) {
          android.util.Log.i("MCTSDK-OTG", "otg_populate  NO RESPONDER LIST");
          return 0;
        }
        for (final MtpObjectInfo rFile : responderList) {
          android.util.Log.i("MCTSDK-OTG", "otg_populate  responderFileList: " + rFile.getName());
        }
        standardStatus = retrieveStatusData("standard-items-status", responderList);
        if (null == standardStatus) {
          android.util.Log.i("MCTSDK-OTG", "otg_populate  STANDARD STATUS (not retrieved)");
        } else {
          standardStatus = standardStatus.trim();
          statusText = standardStatus;
          android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD STATUS " + standardStatus);
          boolean error = false;
          int badCount = count;
          // Example: "contacts.sync:12:0;sms.sync:40:1" splits into two items of three tokens
          // each; sms is still updating, so the pass is retried. "sms.sync:40" has two tokens and
          // counts as bad. A trailing ";" adds no item, while an empty status yields one empty
          // item, which is bad.
          final List<String> lineItems = Arrays.asList(statusText.split("\\s*;\\s*"));
          for (final String statusItem : lineItems) {
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD ITEM STATUS " + statusItem);
            List<String> dataTokens = Arrays.asList(statusItem.split("\\s*:\\s*"));
            if (3 != dataTokens.size()) {
              error = true;
              badCount++;
              android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD BAD DATA");
            } else {
              // This local statusText shadows the field only inside this block, so the broadcast
              // below still sends the field, the whole trimmed status.
              final String statusText = dataTokens.get(0);
              int itemCount;
              try {
                itemCount = Integer.parseInt(dataTokens.get(1));
              } catch (NumberFormatException e) {
                error = true;
                badCount++;
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD BAD DATA");
                continue;
              }
              // "1" marks a category the source is still preparing
              boolean updating = false;
              final String statusChar = dataTokens.get(2);
              if (true == statusChar.contentEquals("1")) {
                updating = true;
              }
              // A still-updating category fails the pass but does not add to badCount.
              if (true == updating) {
                error = true;
              }
              if (0 == statusText.compareTo("contacts.sync")) {
                contactsCount = itemCount;
              } else if (0 == statusText.compareTo("contacts.sync.nonTransferrable")) {
                contactsNonTransferrableCount = itemCount;
              } else if (0 == statusText.compareTo("sms.sync")) {
                smsCount = itemCount;
              } else if (0 == statusText.compareTo("mms.sync")) {
                mmsCount = itemCount;
              } else if (0 == statusText.compareTo("mms.sync.attachments")) {
                mmsAttachmentsCount = itemCount;
              } else if (0 == statusText.compareTo("calllogs.sync")) {
                callLogsCount = itemCount;
              } else if (0 == statusText.compareTo("settings.sync")) {
                settingsCount = itemCount;
              } else {
                error = true;
                badCount++;
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD BAD CATEGORY NAME");
              }
            }
          }
          // A broadcast goes out after each parsed status, whether or not the pass succeeded.
          sendProgressBroadcast(statusText, 50);
          if (false == error) {
            break;
          }
          // badCount starts from count and count takes badCount afterwards, so count is a running
          // total and this test asks whether this pass found any bad item. Only such passes use an
          // attempt, and the eleventh ends the scan with 0. A pass with no status file, or with
          // categories that are only updating, waits another 5 seconds without using one.
          if (count != badCount) {
            responderPrepareStatusAttempts++;
            if (responderPrepareStatusAttempts > 10) {
              return 0;
            }
          }
          count = badCount;
        }
        // An interrupt is only logged, and the loop keeps polling.
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // collect the prepared item files until a pass finds no new errors
      int previousErrorCount = 0;
      while (true) {
        final List<MtpObjectInfo> responderList =
            listObjects(storageId, responderParentHandle);
        if ((null == responderList) || (0 == responderList.size())) {
          android.util.Log.i("MCTSDK-OTG", "otg_populate  NO RESPONDER LIST2");
          return 0;
        }
        for (final MtpObjectInfo file : responderList) {
          android.util.Log.i("MCTSDK-OTG", "otg_populate  responderFileList: " + file.getName());
        }
        // standardItems is rebuilt from scratch on each pass, so only the last pass's items reach
        // the DB.
        int errorCount = previousErrorCount;
        standardItems.clear();

        // The source info status is only trimmed and logged.
        standardStatus = retrieveStatusData("sourceinfo-status", responderList);
        if (null != standardStatus) {
          standardStatus = standardStatus.trim();
          logger.debug("MCTSDK-OTG", "(REMOTESOURCEINFO)  SourceInfo: %s", standardStatus);
        }
        standardStatus = retrieveStatusData("getitems-status", responderList);
        if (null != standardStatus) {
          standardStatus = standardStatus.trim();
        }

        // contacts
        standardStatus = retrieveStatusData("contacts-status", responderList);
        if (null != standardStatus) {
          standardStatus = standardStatus.trim();
          if (true == standardStatus.contains("ready:")) {
            final String[] subStrs = standardStatus.split(":");
            if (2 == subStrs.length) {
              String contactsFileName = subStrs[1];
              MtpObjectInfo contactsFileObject = findObjectByName(contactsFileName.trim(), responderList);
              if (null != contactsFileObject) {
                addItem(
                    "contacts.sync", contactsCount, cacheStr, contactsFileObject, standardItems, standardItems);
                if (0 < contactsNonTransferrableCount) {
                  addItem(
                      "contacts.sync.nonTransferrable",
                      contactsNonTransferrableCount,
                      cacheStr,
                      contactsFileObject,
                      standardItems,
                      standardItems);
                }
              } else {
                errorCount++;
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CONTACTS BAD OBJECT");
              }
            } else {
              errorCount++;
              android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA1");
            }
          } else if (true == standardStatus.contains("denied:")) {
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CONTACTS DENIED ON SOURCE");
            contactsDenied = true;
          } else {
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA2");
            errorCount++;
          }
        } else {
          android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA3");
          errorCount++;
        }

        // messaging
        standardStatus = retrieveStatusData("messages-status", responderList);
        if (null != standardStatus) {
          standardStatus = standardStatus.trim();
          if (true == standardStatus.contains("ready:")) {
            final String[] subStrs = standardStatus.split(":");
            // Expected form is ready:<sms file>:<mms file>:<attachments file>, the last possibly
            // none; any other number of fields counts one error and adds no message item. A file
            // name holding a colon changes the field count.
            if (4 == subStrs.length) {
              String smsFileName = subStrs[1];
              MtpObjectInfo smsFileObject = findObjectByName(smsFileName.trim(), responderList);
              if (null != smsFileObject) {
                addItem("sms.sync", smsCount, cacheStr, smsFileObject, standardItems, standardItems);
              } else {
                errorCount++;
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD SMS BAD OBJECT");
              }
              String mmsFileName = subStrs[2];
              MtpObjectInfo mmsFileObject = findObjectByName(mmsFileName.trim(), responderList);
              if (null != mmsFileObject) {
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD MMS ADDED OBJECT " + " count= " + mmsCount);
                addItem("mms.sync", mmsCount, cacheStr, mmsFileObject, standardItems, standardItems);
              } else {
                errorCount++;
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD MMS BAD OBJECT");
              }
              // none means there are no attachments and counts no error.
              mmsFileName = subStrs[3].trim();
              if (!mmsFileName.equalsIgnoreCase("none")) {
                mmsFileObject = findObjectByName(mmsFileName, responderList);
                if (null != mmsFileObject) {
                  android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD MMS ATTACHMENTS ADDED OBJECT " +
                      " count= " + mmsAttachmentsCount);
                  addItem("mms.sync.attachments", mmsAttachmentsCount, cacheStr, mmsFileObject, standardItems,
                      standardItems);
                } else {
                  errorCount++;
                  android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD NO MMS ATTACHMENTS");
                }
              }
            } else {
              errorCount++;
              android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD MMS_A BAD DATA1");
            }
          } else if (true == standardStatus.contains("denied:")) {
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD MESSAGES DENIED ON SOURCE");
            messagesDenied = true;
          } else {
            errorCount++;
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA2");
          }
        } else {
          errorCount++;
          android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA3");
        }

        // call logs
        standardStatus = retrieveStatusData("calls-status", responderList);
        if (null != standardStatus) {
          standardStatus = standardStatus.trim();
          if (true == standardStatus.contains("ready:")) {
            final String[] subStrs2 = standardStatus.split(":");
            if (2 == subStrs2.length) {
              String callLogsFileName = subStrs2[1];
              MtpObjectInfo callLogsFileObject = findObjectByName(callLogsFileName.trim(), responderList);
              if (null != callLogsFileObject) {
                addItem("calllogs.sync", callLogsCount, cacheStr,
                        callLogsFileObject, standardItems, standardItems);
              } else {
                errorCount++;
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CALLS BAD OBJECT");
              }
            } else {
              errorCount++;
              android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA1");
            }
          } else if (true == standardStatus.contains("denied:")) {
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CALLS DENIED ON SOURCE");
          } else {
            errorCount++;
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA2");
          }
        } else {
          errorCount++;
          android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD CALLS BAD DATA3");
        }

        // settings
        standardStatus = retrieveStatusData("settings-status", responderList);
        if (null != standardStatus) {
          standardStatus = standardStatus.trim();
          // Settings has no denied branch, so a denied settings status counts an error.
          if (true == standardStatus.contains("ready:")) {
            final String[] subStrs3 = standardStatus.split(":");
            if (2 == subStrs3.length) {
              String settingsFileName = subStrs3[1];
              MtpObjectInfo settingsFileObject = findObjectByName(settingsFileName.trim(), responderList);
              if (null != settingsFileObject) {
                addItem(
                    "settings.sync",
                    settingsCount,
                    cacheStr,
                    settingsFileObject,
                    standardItems,
                    standardItems);
              } else {
                errorCount++;
                android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD SETTINGS BAD OBJECT");
              }
            } else {
              errorCount++;
              android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA1");
            }
          } else {
            errorCount++;
            android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA2");
          }
        } else {
          errorCount++;
          android.util.Log.i("MCTSDK-OTG", "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA3");
        }

        // errorCount began at the carried total, so this holds only when the current pass found no
        // error at all. Example: a pass with 2 errors carries 2; the next pass must add 0 to end
        // at 2 and return 1, while finding the same 2 again gives 4 and another retry.
        if (previousErrorCount == errorCount) {
          return 1;
        }
        // The attempt counter is not reset between the two loops.
        responderPrepareStatusAttempts++;
        if (responderPrepareStatusAttempts > 10) {
          return 0;
        }
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        previousErrorCount = errorCount;
      }
    }

    /**
     * Runs on the thread pool; the Integer 1 or 0 it returns is what onPostExecute checks.
     */
    protected Object doInBackground(final MtpDevice... device) {
      return scanStandardItems(device[0]);
    }

    protected void onPostExecute(final Object result) {
      Integer r = (Integer) result;
      android.util.Log.i("MCTSDK-OTG", "otg_populate  STANDARD ITEM SCAN DONE " + r);
      // Only a successful scan stores standard items; the flag drops either way, which ends
      // waitForScan's wait on this task.
      if ((int) r == 1) {
        db.addStandardItems(standardItems);
      }
      standardScanInProgress = false;
    }

  }

  // END ASYNC TASK

  public final void startScan() {
    // scanFinished is cleared first, so a call that returns early makes waitForScan return false.
    scanFinished = false;
    if (true != isDeviceAttached()) {
      return;
    }
    // Opens an MTP session through the base client when onDeviceAdded hasn't supplied one.
    if (null == mtpDevice) {
      mtpDevice = openDevice(usbDevice);
    }
    if (null == mtpDevice) {
      return;
    }
    // Clears stored items and the denied flags from any earlier scan before the tasks start.
    db.resetItems();
    contactsDenied = false;
    messagesDenied = false;
    // Both flags are raised here, before either task is created, so a waitForScan call right after
    // startScan waits for both scans.
    scanInProgress = standardScanInProgress = true;
    // Deletes device-linked-action files from the device's responder folder; this task runs on the
    // pool next to the two scans, with no order between them.
    runAction("device-linked-action");
    if (null != mtpDevice) {
      android.util.Log.i("MCTSDK-OTG", "OTG SCAN REQUEST for device " + mtpDevice.getDeviceName());
      // THREAD_POOL_EXECUTOR lets the media and standard scans run at the same time instead of one
      // after the other, as on AsyncTask's default serial executor.
      new OtgScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mtpDevice);
    } else {
      android.util.Log.i("MCTSDK-OTG", "OTG SCAN REQUEST BUT NO DEVICE!");
    }
    if (null != mtpDevice) {
      android.util.Log.i("MCTSDK-OTG", "OTG STANDARD SCAN REQUEST for device " +
          mtpDevice.getDeviceName());
      new OtgStandardItemScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mtpDevice);
    } else {
      android.util.Log.i("MCTSDK-OTG", "OTG STANDARD SCAN REQUEST BUT NO DEVICE!");
    }
  }

  /**
   * Like the three methods below, sends an action by deleting the files named after it; the
   * boolean from runAction is dropped, so callers can't tell whether an MTP session existed.
   */
  public final void startTransfer() {
    runAction("start-transfer-action");
  }

  public final void stopTransfer() {
    runAction("stop-transfer-action");
  }

  public final void cancelTransfer() {
    runAction("cancel-transfer-action");
  }

  public final void notifyAppExit() {
    runAction("app-exit-action");
  }

  /**
   * Returns false without an MTP session; otherwise starts the deletion task and returns true
   * before it has run. Needs a logger.
   */
  private boolean runAction(String actionFile) {
    if (null != mtpDevice) {
      actionRunning = true;
      logger.debug("MCTSDK-OTG", "OTG-TARGET: ACTION START: " + actionFile);
      new OtgActionStartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actionFile);
      return true;
    }
    return false;
  }

  /**
   * Copies an item the scans listed off the device into the file: a category file by its name in
   * the responder folder, a media item by its object handle (the item's id). False when the
   * device gives no data.
   */
  public final boolean importItem(final Item item, final File destination) throws IOException {
    // The file name of the item's path is looked up in the responder folder listing; a match means
    // a standard category file. Without a USB device the listing is null and the lookup finds
    // nothing.
    final MtpObjectInfo categoryFile = findObjectByName(new File(item.getPath()).getName(),
        listObjects(storageId, responderParentHandle));
    // Otherwise the item's id must be a decimal object handle; a non-numeric or null id throws
    // NumberFormatException.
    final int objectHandle = null != categoryFile ? categoryFile.getObjectHandle()
        : Integer.parseInt(item.getId());
    // The whole object is read into memory, with the item's size cast to int.
    final byte[] data = getObject(getDeviceName(), objectHandle, (int) item.getSize());
    if (null == data) {
      return false;
    }
    FileUtils.writeByteArrayToFile(destination, data);
    return true;
  }

  public final boolean waitForScan() {
    // Polls every second until both scans have ended, then returns whether the media scan
    // succeeded; the standard scan's result does not change the value. Interrupts are only logged,
    // so the wait goes on.
    while (true == scanInProgress || true == standardScanInProgress) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return scanFinished;
  }

  /**
   * Lists every object directly under a parent, files and folders alike. Returns null without a
   * USB device and an empty list when the base client returns null.
   */
  private List<MtpObjectInfo> listObjects(final int storageId, final int parentObjectHandle) {
    List<MtpObjectInfo> objectInfoList = null;
    if (null != usbDevice) {
      // Handle 0 is taken as the storage root and sent as -1.
      int parentHandle = parentObjectHandle == 0 ? -1 : parentObjectHandle;
      objectInfoList = new ArrayList<>();
      final List<MtpObjectInfo> moil = getObjectList(getDeviceName(), storageId, parentHandle);
      if (null != moil) {
        for (final MtpObjectInfo objectInfo : moil) {
          objectInfoList.add(objectInfo);
        }
      }
    }
    return objectInfoList;
  }

  /**
   * Like listObjects, but keeps only folders when folderQuery is true or only non-folders when it
   * is false, and of those only names containing nameFilter; a null or empty filter keeps all. An
   * object counts as a folder when its format is association or its association type is generic
   * folder.
   */
  final List<MtpObjectInfo> listFilteredObjects(final int storageId,
      final int parentObjectHandle, final boolean folderQuery, String nameFilter) {
    List<MtpObjectInfo> objectInfoList = null;
    if (null != usbDevice) {
      int parentHandle = parentObjectHandle == 0 ? -1 : parentObjectHandle;
      objectInfoList = new ArrayList<>();
      final List<MtpObjectInfo> moil = getObjectList(getDeviceName(), storageId, parentHandle);
      if (null != moil) {
        String objectName;
        MtpObjectInfo objectInfo;
        for (final MtpObjectInfo objectInfoListObject : moil) {
          objectInfo = objectInfoListObject;
          int format = objectInfo.getFormat();
          int association = objectInfo.getAssociationType();
          if (true == folderQuery) {
            if (format == MtpConstants.FORMAT_ASSOCIATION ||
                association == MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER) {
              objectName = objectInfo.getName();
              if (null == nameFilter || 0 == nameFilter.length() ||
                  true == objectName.contains(nameFilter)) {
                objectInfoList.add(objectInfo);
              }
            }
          } else {
            if (format != MtpConstants.FORMAT_ASSOCIATION &&
                association != MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER) {
              objectName = objectInfo.getName();
              if (null == nameFilter || 0 == nameFilter.length() ||
                  true == objectName.contains(nameFilter)) {
                objectInfoList.add(objectInfo);
              }
            }
          }
        }
      }
    }
    return objectInfoList;
  }

  /**
   * Walks one folder level, sorting files into category lists and recursing into subfolders; path
   * is the folder path with a trailing slash, which the items found here record. Returns at once
   * without a USB device or a listing.
   */
  private void scanFolder(final int storageId, final int parentObjectHandle, final String path) {
    if (null == usbDevice) {
      return;
    }
    long objectCount = 0, objectSize;
    int parentHandle = parentObjectHandle == 0 ? -1 : parentObjectHandle;
    final List<MtpObjectInfo> objectInfoList = getObjectList(getDeviceName(), storageId, parentHandle);
    if (null == objectInfoList) {
      return;
    }
    int oc = objectInfoList.size();
    for (final MtpObjectInfo objectInfo : objectInfoList) {
      ++objectCount;
      int objectAssociationType = objectInfo.getAssociationType();
      int objectProtection = objectInfo.getProtectionStatus();
      int objectFormat = objectInfo.getFormat();
      int objectParentHandle = objectInfo.getParent();
      String objectFileName = objectInfo.getName();
      String objectKeywords = objectInfo.getKeywords();
      int objectHandle = objectInfo.getObjectHandle();
      int objectStorageId = objectInfo.getStorageId();
      String objectPath;
      objectSize = 0;
      // From API N the 64-bit size is read; before that, a negative int size or a failed read
      // becomes Integer.MAX_VALUE. The size is only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        objectSize = objectInfo.getCompressedSizeLong();
      } else {
        try {
          long ackSize = objectInfo.getCompressedSize();
          if (ackSize < 0) {
            ackSize = Integer.MAX_VALUE;
          }
          objectSize = ackSize;
        } catch (IllegalStateException e) {
          android.util.Log.e("MCTSDK-OTG", "deserialize()", e);
          objectSize = Integer.MAX_VALUE;
        }
      }
      // Objects whose parent differs from the handle the caller passed are skipped. The comparison
      // uses the original handle, not the -1 sent for the root listing, so root objects pass only
      // when their parent reads 0.
      if (objectParentHandle != parentObjectHandle) {
        continue;
      }
      // Non-folder objects are classified by format code through four lists checked in a fixed
      // order: image, video, audio, document.
      if (objectFormat != MtpConstants.FORMAT_ASSOCIATION &&
          objectAssociationType != MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER) {
        objectPath = path + objectFileName;
        boolean isImage = false;
        if (objectFormat == 14337) {
          isImage = true;
        } else if (objectFormat == 14338) {
          isImage = true;
        } else if (objectFormat == 14340) {
          isImage = true;
        } else if (objectFormat == 14343) {
          isImage = true;
        } else if (objectFormat == 14344) {
          isImage = true;
        } else if (objectFormat == 14346) {
          isImage = true;
        } else if (objectFormat == 14347) {
          isImage = true;
        } else if (objectFormat == 14349) {
          isImage = true;
        } else if (objectFormat == 47233) {
          isImage = true;
        }
        boolean isVideo = false;
        if (objectFormat == 12298) {
          isVideo = true;
        } else if (objectFormat == 12299) {
          isVideo = true;
        } else if (objectFormat == 14340) {
          isVideo = true;
        } else if (objectFormat == 12300) {
          isVideo = true;
        } else if (objectFormat == 47488) {
          isVideo = true;
        } else if (objectFormat == 47489) {
          isVideo = true;
        } else if (objectFormat == 47490) {
          isVideo = true;
        }
        boolean isAudio = false;
        if (objectFormat == 12295) {
          isAudio = true;
        } else if (objectFormat == 12296) {
          isAudio = true;
        } else if (objectFormat == 14340) {
          isAudio = true;
        } else if (objectFormat == 12297) {
          isAudio = true;
        } else if (objectFormat == 47360) {
          isAudio = true;
        } else if (objectFormat == 47361) {
          isAudio = true;
        } else if (objectFormat == 47362) {
          isAudio = true;
        } else if (objectFormat == 47363) {
          isAudio = true;
        } else if (objectFormat == 47491) {
          isAudio = true;
        } else if (objectFormat == 47492) {
          isAudio = true;
        }
        boolean isDocument = false;
        if (objectFormat == 12292) {
          isDocument = true;
        } else if (objectFormat == 12293) {
          isDocument = true;
        } else if (objectFormat == 47744) {
          isDocument = true;
        } else if (objectFormat == 47745) {
          isDocument = true;
        } else if (objectFormat == 47746) {
          isDocument = true;
        } else if (objectFormat == 47747) {
          isDocument = true;
        } else if (objectFormat == 47749) {
          isDocument = true;
        } else if (objectFormat == 47750) {
          isDocument = true;
        }
        if (true == isImage) {
          android.util.Log.i("MCTSDK-OTG", "IMAGE name=" + objectPath + " size=" + objectSize);
          addItem("photos.sync", 0, path, objectInfo, photos, protectedPhotos);
        } else if (true == isVideo) {
          android.util.Log.i("MCTSDK-OTG", "VIDEO name=" + objectPath + " size=" + objectSize);
          addItem("videos.sync", 0, path, objectInfo, videos, protectedVideos);
        } else if (true == isAudio) {
          android.util.Log.i("MCTSDK-OTG", "AUDIO name=" + objectPath + " size=" + objectSize);
          addItem("music.sync", 0, path, objectInfo, music, protectedMusic);
        } else if (true == isDocument) {
          android.util.Log.i("MCTSDK-OTG", "DOCUMENT name=" + objectPath + " size=" + objectSize);
          addItem("document.sync", 0, path, objectInfo, documents, protectedDocuments);
        } else {
          // Files whose format code matched no list fall back to their lower-cased extension:
          // Report.PDF gives pdf and goes to documents, while a name with no extension gives an
          // empty string and goes to otherItems.
          final String[] documentExtList = new String[]{"xps", "xml", "xlt", "xlsx", "xlsm", "xls", "wrd",
              "wpt", "wps", "wpd", "tr3", "tr", "tif", "swf", "rtf", "prc", "pptx", "ppt", "pps", "pdf",
              "pdb", "ott", "odt", "ods", "odp", "odg", "msg", "mov", "mobi", "m4v", "m4r", "m4p",
              "m4a", "log", "lit", "jnt", "html", "flac", "ett", "et", "epub", "dps", "dotx", "dot",
              "docx", "docm", "doc", "dat", "azw", "au", "aiff", "ai", "ac3"};
          List<String> documentExtensionList = Arrays.asList(documentExtList);
          String objectExtension = FilenameUtils.getExtension(objectFileName.toLowerCase());
          if (true == documentExtensionList.contains(objectExtension)) {
            android.util.Log.i("MCTSDK-OTG", "DOCUMENT2 name=" + objectPath + " size=" + objectSize);
            addItem("document.sync", 0, path, objectInfo, documents, protectedDocuments);
          } else {
            android.util.Log.i("MCTSDK-OTG", "OTHER name=" + objectPath + " size=" + objectSize);
            addItem("other.other", 0, path, objectInfo, otherItems, protectedOtherItems);
          }
        }
      } else if (true != objectFileName.contains("SncrOtgResponderMTP") &&
          true != objectFileName.contains("SncrOtg")) {
        objectPath = path + "" + objectFileName + "/";
        android.util.Log.i("MCTSDK-OTG", "SCAN A CHILD FOLDER " + objectPath);
        // The child's path is built from the parent's, so "/" and DCIM give "/DCIM/".
        scanFolder(storageId, objectHandle, objectPath);
      }
      // objectCount is local to each folder call, so a broadcast goes out at every 10th listed
      // object of each folder; when that object was skipped for its parent, no broadcast goes out
      // for it.
      if (0 == objectCount % 10) {
        sendProgressBroadcast(statusText, 50);
      }
    }
  }

  final void addItem(final String category, int count, final String path, final MtpObjectInfo objectInfo,
      final List<OTGMtpObjectInfo> items, final List<OTGMtpObjectInfo> protectedItems) {
    // Wraps the info with its folder path, category and count; count is 0 for media and the status
    // count for standard categories.
    OTGMtpObjectInfo item = new OTGMtpObjectInfo(objectInfo, path, category, count);
    // Only transferable media items set hasItems; non-transferable ones go to the protected list. A
    // null objectInfo is treated as transferable. Standard items pass the same list for both, so
    // they never set hasItems.
    if (null == objectInfo ||
        objectInfo.getProtectionStatus() != MtpConstants.PROTECTION_STATUS_NON_TRANSFERABLE_DATA) {
      items.add(item);
      if (items != protectedItems) {
        hasItems = true;
      }
    } else {
      protectedItems.add(item);
    }
  }

  /**
   * Builds responderFolder plus prefix-<millis>.syn, such as contacts-status-42.syn inside the
   * folder, and returns it if no file of that name exists yet; the file itself is not created.
   * Returns null without a responder folder or when both tries find an existing file.
   */
  public static String createStatusFileName(final String statusFilePrefix) {
    String statusFileName = null;
    if (null != responderFolder) {
      boolean fileExists;
      // The second try reads the clock again, which gives a fresh name once the millisecond has
      // moved on.
      for (int counter = 0; counter < 2; counter++) {
        fileExists = false;
        String currentDateTime = System.currentTimeMillis() + "";
        statusFileName = responderFolder + "";
        statusFileName += statusFilePrefix + "-" + currentDateTime + ".syn";
        final File file = new File(statusFileName);
        if (true == file.exists()) {
          fileExists = true;
        }
        if (false == fileExists) {
          return statusFileName;
        }
      }
    }
    return null;
  }

  /**
   * Requires an existing instance; shutdown comes from the base client.
   */
  public static void stopClient() {
    instance.shutdown();
  }

  /**
   * Removes earlier SncrOtgResponderMTP folders at the root of external storage, then creates
   * SncrOtgResponderMTP-<millis> there and records its path, ending in a slash, in
   * responderFolder. That number is what findActiveResponderFolder compares, so the newest folder
   * wins on the reading side. Returns null if both tries find the folder already there.
   */
  public static String createResponderFolder() {
    android.util.Log.d("MCTSDK-OTG", "setSourceSideResponderFolder()");
    String responderPath = null;
    responderFolder = null;
    if (null == responderFolder) {
      removeSourceResponderFolders();
      boolean fileExists;
      for (int counter = 0; counter < 2; counter++) {
        fileExists = false;
        long timely = System.currentTimeMillis();
        String currentDateTime = timely + "";
        String deviceRoot = "";
        String fileNamePrefix;
        String ss = deviceRoot + "/";
        fileNamePrefix = ss;
        String rootPath = fileNamePrefix + "SncrOtgResponderMTP";
        // With millis 42 this is "/SncrOtgResponderMTP-42/", so the stored path is the storage
        // root followed by it.
        String extension = rootPath + "-" + currentDateTime + "/";
        final File file = new File(Environment.getExternalStorageDirectory().toString(), extension);
        if (true == file.exists()) {
          fileExists = true;
        }
        if (false == fileExists) {
          file.mkdirs();
          responderPath = Environment.getExternalStorageDirectory().toString();
          responderPath += extension;
          responderFolder = responderPath;
          android.util.Log.d("MCTSDK-OTG", "setSourceSideResponderFolder() : currentSourceSideResponderFolder");
          return responderFolder;
        }
      }
      return responderFolder;
    } else {
      return responderFolder;
    }
  }

  /**
   * Deletes children first, since a directory must be empty to be deleted; if the entry still
   * exists, retries up to five times a second apart and then gives up silently.
   */
  private static void deleteRecursive(final File fileOrDirectory) {
    File[] fileNameList;
    int retryCount = 0;
    fileNameList = fileOrDirectory.listFiles();
    if (null != fileNameList) {
      for (final File child : fileNameList) {
        deleteRecursive(child);
      }
    }
    try {
      fileOrDirectory.delete();
    } catch (Exception e) {
    }
    if (true == fileOrDirectory.exists()) {
      retryCount = 0;
      while (retryCount < 5) {
        retryCount++;
        fileOrDirectory.delete();
        if (false == fileOrDirectory.exists()) {
          return;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Matches on the name prefix at the external storage root only, and removes each match with all
   * its content.
   */
  public static void removeSourceResponderFolders() {
    File[] fileNameList;
    String deviceRoot = Environment.getExternalStorageDirectory().toString();
    File file = new File(deviceRoot);
    fileNameList = file.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(final File folder, final String folderName) {
        final String folderPrefix = "SncrOtgResponderMTP";
        if (folderName.startsWith(folderPrefix)) {
          return true;
        }
        return false;
      }
    });
    if (null != fileNameList) {
      for (final File myFile : fileNameList) {
        String name = myFile.getName();
        android.util.Log.d("MCTSDK-OTG", "removeSourceResponderFolders() : " + name);
        deleteRecursive(myFile);
      }
    }
  }

  /**
   * Blocks for up to about 11 seconds per call. Opens the MTP session if needed, picks the newest
   * responder folder on the first storage that has one, deletes its responder-action files and
   * then checks once a second for an action file not in the deleted set. On success stores the
   * folder as active and returns its name; returns null when no device, folder or new file turns
   * up, or on interrupt, with the interrupt flag restored.
   */
  public final String findActiveResponderFolder() {
    if (!isDeviceAttached()) {
      return null;
    }
    if (null == mtpDevice) {
      mtpDevice = openDevice(usbDevice);
    }
    if (null == mtpDevice) {
      return null;
    }
    android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : device=" + mtpDevice.getDeviceName());
    final List<MtpStorageInfo> storageList = getStorageList(getDeviceName());
    if (null != storageList) {
      // -1 marks not found; storageId is left at the last storage examined, which on success is
      // the one holding the folder.
      responderHandle = -1;
      MtpObjectInfo responderFolderNameInfo = null;
      String OTGResponderActionFileName = "responder-action";
      String candidateFolderNumberStr;
      long candidateFolderNumber;
      for (final MtpStorageInfo storageInfo : storageList) {
        storageId = storageInfo.getStorageId();
        // Only folders at the storage root whose names contain SncrOtgResponderMTP are considered.
        List<MtpObjectInfo> responderList =
            listFilteredObjects(storageId, 0, true, "SncrOtgResponderMTP");
        if (null == responderList) {
          return null;
        }
        long writerFolderNumber = -1;
        for (final MtpObjectInfo folder : responderList) {
          String folderName = folder.getName();
          // SncrOtgResponderMTP-42 gives 42 and beats SncrOtgResponderMTP-7; names that leave no
          // number once the prefix is removed are skipped.
          candidateFolderNumberStr = folderName.replace("SncrOtgResponderMTP" + "-", "");
          if (null == candidateFolderNumberStr || 0 == candidateFolderNumberStr.length()) {
            continue;
          }
          try {
            candidateFolderNumber = Long.parseLong(candidateFolderNumberStr);
          } catch (NumberFormatException e) {
            continue;
          }
          if (candidateFolderNumber > writerFolderNumber) {
            responderHandle = folder.getObjectHandle();
            writerFolderNumber = candidateFolderNumber;
            responderFolderNameInfo = folder;
          }
        }
        // The first storage with a folder ends the search, even if a later storage holds a higher
        // number.
        if (responderHandle > 0) {
          break;
        }
      }
      if (responderHandle != -1) {
        android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
            "SEARCH : OTGResponderActionFileName=" + OTGResponderActionFileName);
        // The action files seen now become the old set; a file in a later listing counts as new
        // only if its name, ignoring case, was not in it.
        List<MtpObjectInfo> responderList =
            listFilteredObjects(storageId, responderHandle, false, OTGResponderActionFileName);
        if (null == responderList) {
          android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
              "SEARCH : NOT FOUND");
          return null;
        }
        boolean isOldFile = false;
        List<MtpObjectInfo> checkFileList;
        for (final MtpObjectInfo file : responderList) {
          android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
              "FOUND (deleting) OTGResponderActionFileName=" + file.getName());
          // Once these are deleted, an action file seen later under an unseen name was written
          // after this point.
          deleteObject(getDeviceName(), file.getObjectHandle());
        }
        int checkAttemptCount = 0;

        // Checks once a second; after the eleventh check without a new file the search gives up
        // with null.
        while (true) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
          }
          android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
              "CHECK : OTGResponderActionFileName=" + OTGResponderActionFileName);

          checkFileList =
              listFilteredObjects(storageId, responderHandle, false, OTGResponderActionFileName);
          if (null == checkFileList) {
            android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
                "CHECK : NOT FOUND");
            return null;
          }
          // check if there is a new file there
          for (final MtpObjectInfo candidateFile : checkFileList) {
            isOldFile = false;
            for (final MtpObjectInfo oldFile : responderList) {
              if (true == oldFile.getName().equalsIgnoreCase(candidateFile.getName())) {
                isOldFile = true;
                android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
                    "CHECK : OLD" + candidateFile.getName());
                break;
              }
            }
            if (false == isOldFile) {
              // new file
              android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
                  "CHECK : NEW" + candidateFile.getName());
              activeFolderInfo = responderFolderNameInfo;
              // responderParentHandle, which the standard scan, importItem and
              // retrieveSourceDcStatus list, becomes this folder's handle, the same as
              // responderHandle.
              responderParentHandle = activeFolderInfo.getObjectHandle();
              activeFolderName = activeFolderInfo.getName();
              activeFolderPath = "/" + activeFolderInfo.getName() + "/";
              android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : ACTIVE : " + activeFolderName);
              return activeFolderName;
            }
          }

          // no new action file yet
          checkAttemptCount++;
          android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
              "ATTEMPT : " + checkAttemptCount);

          if (checkAttemptCount > 10) {
            android.util.Log.d("MCTSDK-OTG", "findActiveResponderFolder() : " +
                "ATTEMPTS DONE");
            break;
          }

        }
      }
    }
    return null;
  }

  /**
   * Calls findActiveResponderFolder up to 21 times in all, one second apart, and each call can
   * itself wait about 11 seconds; returns false when they all fail or on interrupt.
   */
  public final boolean waitForResponderFolder() {
    int checkCount = 0;
    while (null == findActiveResponderFolder()) {
      checkCount++;
      if (checkCount > 20) {
        return false;
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  /**
   * Copies into responderFolder, recreating the folder if it has gone; does nothing when no
   * responder folder was created.
   */
  public static void copyToResponder(final File sourceFile, final String destFile) throws IOException {
    if (null != responderFolder) {
      final File dest = new File(responderFolder);
      if (!dest.exists()) {
        dest.mkdirs();
      }
      final File destination = new File(responderFolder + destFile);
      copyFile(sourceFile, destination);
    }
  }

  /**
   * Copies in 1 KB chunks. Streams are closed on the normal path and again in finally, where the
   * input is still closed even if closing the output throws.
   */
  private static void copyFile(final File source, final File destination) throws IOException {
    InputStream input = null;
    OutputStream output = null;
    try {
      input = new FileInputStream(source);
      output = new FileOutputStream(destination);
      byte[] buffer = new byte[1024];
      int length;
      while ((length = input.read(buffer)) > 0) {
        output.write(buffer, 0, length);
      }
      input.close();
      output.close();
    } catch (Throwable t) {
      throw t;
    } finally {
      try {
        if (null != output) {
          output.close();
        }
      } finally {
        if (null != input) {
          input.close();
        }
      }
    }
  }

  /**
   * Each write runs on a thread of its own once the write asked before it is done, so the newest
   * responder file holds the latest status; the field keeps the latest thread. Needs an instance
   * with a context.
   */
  private static synchronized void writeStatusAsync(final String status, final byte[] data) {
    // previous is captured while holding the class lock, so concurrent callers each wait on the
    // thread started just before them.
    final Thread previous = statusWriterThread;
    statusWriterThread = new Thread(new Runnable() {
      @Override
      public void run() {
        if (null != previous) {
          try {
            previous.join();
          } catch (InterruptedException e) {
            // An interrupted wait drops this write altogether.
            return;
          }
        }
        // All writes of one status share one cache file named after it, so running them in order
        // keeps one write from replacing that file while another is copying it.
        final File source = new File(instance.context.getCacheDir(), status);
        MtpManager.writeStatusInfo(source, data);
        try {
          // The copy is named status-<millis>.syn, the form retrieveStatusData parses; a failed
          // copy is only logged.
          copyToResponder(source, status + "-" + System.currentTimeMillis() + ".syn");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    statusWriterThread.start();
  }

  /**
   * Each of these writers queues one status under a fixed name; most names are the ones the
   * standard scan or retrieveSourceDcStatus looks for.
   */
  public static void writeStandardItemsStatus(final byte[] data) {
    writeStatusAsync("standard-items-status", data);
  }

  public static void writeMediaItemsStatus(final byte[] data) {
    writeStatusAsync("media-items-status", data);
  }

  public static void writeContactsStatus(final byte[] data) {
    writeStatusAsync("contacts-status", data);
  }

  public static void writeMessagesStatus(final byte[] data) {
    writeStatusAsync("messages-status", data);
  }

  public static void writeCallsStatus(final byte[] data) {
    writeStatusAsync("calls-status", data);
  }

  public static void writeSettingsStatus(final byte[] data) {
    writeStatusAsync("settings-status", data);
  }

  public static void writeSourceInfoStatus(final byte[] data) {
    writeStatusAsync("sourceinfo-status", data);
  }

  public static void writeSourceDcStatus(final byte[] data) {
    writeStatusAsync("sourcedc-status", data);
  }

  public static void writeGetItemsStatus(final byte[] data) {
    writeStatusAsync("getitems-status", data);
  }

  /**
   * Reads the newest sourcedc-status file from the active responder folder; returns an empty
   * string rather than null when there is none or the folder can't be listed.
   */
  public final String retrieveSourceDcStatus() {
    String statusStr = null;
    final String statusItem = "sourcedc-status";
    android.util.Log.i("MCTSDK-OTG", "otg_populate  retrieveStatusData " + statusItem);
    final List<MtpObjectInfo> list = listObjects(storageId, responderParentHandle);
    if ((null != list) && list.size() != 0) {
      statusStr = retrieveStatusData(statusItem, list);
    } else {
      android.util.Log.i("MCTSDK-OTG", "otg_populate  retrieveStatusData NO RESPONDER LIST");
    }
    return (null == statusStr ? "" : statusStr);
  }

}

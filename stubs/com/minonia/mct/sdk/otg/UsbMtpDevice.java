package com.minonia.mct.sdk.otg;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the USB MTP device at the other end of the OTG cable (the source phone) and for
 * the native MTP session that android.mtp.MtpDevice holds with it: the same calls MtpClient would
 * make on MtpDevice, played on a folder that is the device's one storage. Object handles number
 * the files and folders as they are first listed; object info, reading and deleting work on those
 * files. A folder is plugged in under the USB device name that UsbManager lists. The handle table
 * is kept under a lock: the media and standard scans call in from two threads.
 */
public final class UsbMtpDevice {

  static final int STORAGE_ID = 0x00010001;

  private static final Map<String, File> FOLDERS = new HashMap<>();

  private final String deviceName;
  private File root;
  /** Handle n is the (n-1)th entry. */
  private final List<File> objects = new ArrayList<>();

  /** Plugs a folder in as the storage of the USB device of that name. */
  public static synchronized void plug(final String deviceName, final File folder) {
    FOLDERS.put(deviceName, folder);
  }

  UsbMtpDevice(final UsbDevice device) {
    deviceName = device.getDeviceName();
  }

  /** Opens the session: true if a folder is plugged in for the device. */
  boolean open(final UsbDeviceConnection connection) {
    synchronized (UsbMtpDevice.class) {
      root = FOLDERS.get(deviceName);
    }
    return null != root;
  }

  synchronized void close() {
    root = null;
    objects.clear();
  }

  int[] getStorageIds() {
    return new int[] {STORAGE_ID};
  }

  /** MtpStorageInfo has no public constructor; like the native code, fields are set directly. */
  MtpStorageInfo getStorageInfo(final int storageId) {
    try {
      final Constructor<MtpStorageInfo> constructor = MtpStorageInfo.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      final MtpStorageInfo info = constructor.newInstance();
      final Field id = MtpStorageInfo.class.getDeclaredField("mStorageId");
      id.setAccessible(true);
      id.setInt(info, storageId);
      return info;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The handles of the objects in a folder; parent -1 is the storage root. */
  int[] getObjectHandles(final int storageId, final int format, final int parent) {
    final File folder = parent == -1 ? root : file(parent);
    if (null == folder || storageId != STORAGE_ID) {
      return null;
    }
    final File[] children = folder.listFiles();
    if (null == children) {
      return null;
    }
    Arrays.sort(children);
    final int[] handles = new int[children.length];
    for (int i = 0; i < children.length; i++) {
      handles[i] = handle(children[i]);
    }
    return handles;
  }

  MtpObjectInfo getObjectInfo(final int objectHandle) {
    final File file = file(objectHandle);
    if (null == file || !file.exists()) {
      return null;
    }
    final File parent = file.getParentFile();
    final MtpObjectInfo.Builder builder = new MtpObjectInfo.Builder()
        .setObjectHandle(objectHandle)
        .setStorageId(STORAGE_ID)
        .setParent(root.equals(parent) ? 0 : handle(parent))
        .setName(file.getName())
        .setDateModified(file.lastModified());
    if (file.isDirectory()) {
      builder.setFormat(MtpConstants.FORMAT_ASSOCIATION)
          .setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER);
    } else {
      builder.setFormat(format(file.getName())).setCompressedSize(file.length());
    }
    return builder.build();
  }

  byte[] getObject(final int objectHandle, final int objectSize) {
    final File file = file(objectHandle);
    try {
      return null == file ? null : Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      return null;
    }
  }

  boolean deleteObject(final int objectHandle) {
    final File file = file(objectHandle);
    return null != file && file.delete();
  }

  private synchronized File file(final int objectHandle) {
    return objectHandle > 0 && objectHandle <= objects.size() ? objects.get(objectHandle - 1) : null;
  }

  private synchronized int handle(final File file) {
    int index = objects.indexOf(file);
    if (index < 0) {
      objects.add(file);
      index = objects.size() - 1;
    }
    return index + 1;
  }

  /** The format code a phone's MTP server gives a file, by its extension. */
  private static int format(final String name) {
    final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    switch (extension) {
      case "jpg":
      case "jpeg":
        return MtpConstants.FORMAT_EXIF_JPEG;
      case "png":
        return MtpConstants.FORMAT_PNG;
      case "gif":
        return MtpConstants.FORMAT_GIF;
      case "mp4":
        return MtpConstants.FORMAT_MP4_CONTAINER;
      case "mp3":
        return MtpConstants.FORMAT_MP3;
      case "wav":
        return MtpConstants.FORMAT_WAV;
      case "txt":
        return MtpConstants.FORMAT_TEXT;
      default:
        return MtpConstants.FORMAT_UNDEFINED;
    }
  }
}

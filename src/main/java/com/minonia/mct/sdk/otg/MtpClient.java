package com.minonia.mct.sdk.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The USB host side of MTP: opens the MTP devices attached over USB, lists their storages and
 * objects, reads and deletes objects, and tells its listeners when a device comes or goes. Devices
 * are known by their USB device name. The MTP session with a device is a UsbMtpDevice.
 */
public abstract class MtpClient {

  /** Apple's USB vendor id. */
  private static final int VENDOR_ID_APPLE = 0x05AC;

  private final Context mContext;
  private final List<Listener> mListeners = new ArrayList<>();
  private final Map<String, MtpDevice> mDevices = new HashMap<>();
  private final Map<String, UsbMtpDevice> mSessions = new HashMap<>();

  /** Told of MTP devices attached and detached while the client listens. */
  public interface Listener {

    void onDeviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice);

    void onDeviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice);

    /** A device is open: the screens' buttons can be used. */
    void enableButtons();

    /** The device is gone: the link is lost. */
    void disableButtons();
  }

  private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (null == usbDevice) {
        return;
      }
      if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
        if (isMtpDevice(usbDevice)) {
          final MtpDevice mtpDevice = openDevice(usbDevice);
          if (null != mtpDevice) {
            for (final Listener listener : listeners()) {
              listener.onDeviceAdded(usbDevice, mtpDevice);
              listener.enableButtons();
            }
          }
        }
      } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
        final MtpDevice mtpDevice = closeDevice(usbDevice.getDeviceName());
        if (null != mtpDevice) {
          for (final Listener listener : listeners()) {
            listener.onDeviceRemoved(usbDevice, mtpDevice);
            listener.disableButtons();
          }
        }
      }
    }
  };

  /**
   * Listens for USB devices being attached and detached; without a context it neither listens nor
   * opens devices.
   */
  public MtpClient(final Context context) {
    mContext = context;
    if (null != context) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      context.registerReceiver(mUsbReceiver, filter);
    }
  }

  /** The device the OTG mode now uses; null when the OTG mode is off. */
  public abstract void onOtgModeChanged(UsbDevice usbDevice);

  /** A device with an MTP (or PTP still image) interface. */
  public static boolean isMtpDevice(final UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      final UsbInterface usbInterface = device.getInterface(i);
      if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE ||
          "MTP".equals(usbInterface.getName())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isIosDevice(final UsbDevice device) {
    return device.getVendorId() == VENDOR_ID_APPLE;
  }

  public final synchronized void addListener(final Listener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  public final synchronized void removeListener(final Listener listener) {
    mListeners.remove(listener);
  }

  private synchronized List<Listener> listeners() {
    return new ArrayList<>(mListeners);
  }

  /** Opens an MTP session with the device, or gives the open one; null if it can't be opened. */
  public final synchronized MtpDevice openDevice(final UsbDevice usbDevice) {
    final String name = usbDevice.getDeviceName();
    if (mDevices.containsKey(name)) {
      return mDevices.get(name);
    }
    if (null == mContext) {
      return null;
    }
    final UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    final UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
    if (null == connection) {
      return null;
    }
    final UsbMtpDevice session = new UsbMtpDevice(usbDevice);
    if (!session.open(connection)) {
      connection.close();
      return null;
    }
    final MtpDevice mtpDevice = new MtpDevice(usbDevice);
    mDevices.put(name, mtpDevice);
    mSessions.put(name, session);
    return mtpDevice;
  }

  private synchronized MtpDevice closeDevice(final String deviceName) {
    final UsbMtpDevice session = mSessions.remove(deviceName);
    if (null != session) {
      session.close();
    }
    return mDevices.remove(deviceName);
  }

  /** The open device of that name, or null. */
  public final synchronized MtpDevice getDevice(final String deviceName) {
    return mDevices.get(deviceName);
  }

  public final synchronized List<MtpStorageInfo> getStorageList(final String deviceName) {
    final UsbMtpDevice session = mSessions.get(deviceName);
    if (null == session) {
      return null;
    }
    final int[] storageIds = session.getStorageIds();
    if (null == storageIds) {
      return null;
    }
    final List<MtpStorageInfo> storageList = new ArrayList<>();
    for (final int storageId : storageIds) {
      final MtpStorageInfo info = session.getStorageInfo(storageId);
      if (null != info) {
        storageList.add(info);
      }
    }
    return storageList;
  }

  /**
   * The objects in a folder of a storage; a parent of -1 (0xFFFFFFFF) is the storage root. Null
   * without that device.
   */
  public final synchronized List<MtpObjectInfo> getObjectList(final String deviceName,
      final int storageId, final int objectHandle) {
    final UsbMtpDevice session = mSessions.get(deviceName);
    if (null == session) {
      return null;
    }
    final int[] handles = session.getObjectHandles(storageId, 0, objectHandle);
    if (null == handles) {
      return null;
    }
    final List<MtpObjectInfo> objectList = new ArrayList<>();
    for (final int handle : handles) {
      final MtpObjectInfo info = session.getObjectInfo(handle);
      if (null != info) {
        objectList.add(info);
      }
    }
    return objectList;
  }

  /** The object's data, or null. */
  public final synchronized byte[] getObject(final String deviceName, final int objectHandle,
      final int objectSize) {
    final UsbMtpDevice session = mSessions.get(deviceName);
    return null == session ? null : session.getObject(objectHandle, objectSize);
  }

  public final synchronized boolean deleteObject(final String deviceName, final int objectHandle) {
    final UsbMtpDevice session = mSessions.get(deviceName);
    return null != session && session.deleteObject(objectHandle);
  }

  /** Closes the open devices; the client still listens for new ones. */
  public final synchronized void shutdown() {
    for (final String deviceName : new ArrayList<>(mDevices.keySet())) {
      closeDevice(deviceName);
    }
  }

  /** Closes the open devices and stops listening. */
  public final void close() {
    shutdown();
    if (null != mContext) {
      mContext.unregisterReceiver(mUsbReceiver);
    }
  }
}

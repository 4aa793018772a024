package com.minonia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.otg.UsbMtpDevice;

import java.io.File;
import java.lang.reflect.Field;

/**
 * A source phone on the OTG cable: an MTP device that the USB manager lists, whose storage is a
 * folder.
 */
public class UsbSource {

    /** Attaches the device with the folder as its storage. */
    public static UsbDevice attach(Context context, File storage) {
        UsbConfiguration configuration = new UsbConfiguration(1, "mtp", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "MTP", 255, 255, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18D1, 0x4EE1, 0, 0, 0,
                "Phone", "Source", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbMtpDevice.plug(device.getDeviceName(), storage);
        return device;
    }

    /**
     * Drops the OTG manager that an earlier test's app start left (it holds that test's
     * application), so that the next one is made for this test's application.
     */
    public static void dropOtgManager() throws Exception {
        Field instance = OTGManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

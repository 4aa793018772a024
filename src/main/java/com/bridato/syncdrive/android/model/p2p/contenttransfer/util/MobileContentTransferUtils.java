package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.TransferableCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers of the transfer screens.
 */
@Singleton
public class MobileContentTransferUtils {

    private final Context context;

    @Inject
    public MobileContentTransferUtils(Context context) {
        this.context = context;
    }

    /** The categories the transfer takes: those with files in them. */
    public ArrayList<ItemCategory> getSelectedCategories(List<ItemCategory> categories) {
        ArrayList<ItemCategory> selected = new ArrayList<ItemCategory>();
        for (ItemCategory category : categories) {
            if (category.getTotalFiles() > 0) {
                selected.add(category);
            }
        }
        return selected;
    }

    /** The app's own folder for files it writes for a moment (pings). */
    public File getStorageDir() {
        return context.getFilesDir();
    }

    /** The folder a transfer writes the received files to, on shared storage (the launcher's download folder). */
    public File getStorageDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Mobile Content Transfer");
        dir.mkdirs();
        return dir;
    }

    /** The phone's address on the Wi-Fi network, dotted ("0.0.0.0" when it has none). */
    public String getIpAddress() {
        WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        int address = info == null ? 0 : info.getIpAddress();
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
                + ((address >> 24) & 0xFF);
    }

    /** The name of the Wi-Fi network the phone is on, without quotes; empty when none. */
    public String getWifiSsid(Context context) {
        WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    /** The key both phones send with each call, from the PIN: the PIN itself, or its SHA-256 when secure. */
    public static String generateEncryptionKey(String pin, boolean secure) {
        if (!secure || pin == null) {
            return pin;
        }
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(pin.getBytes("UTF-8"))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A time span as m:ss, or h:mm:ss from an hour on (3725000 ms gives "1:02:05"). */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000;
        return seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** A size for people: bytes, KB, MB or GB with one decimal (1572864 gives "1.5 MB"). */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, units[unit]);
    }

    /** Free bytes in the folder's file system. */
    public long getAvailableSpace(File folder) {
        return folder.getUsableSpace();
    }

    /** The non-transferable contacts are counted on the source but never sent. */
    public static boolean isExcludedCategory(String category) {
        return category == null || category.equals("contacts.sync.nonTransferrable");
    }

    /** The categories of a transfer status as the progress screens count them. */
    public AllTransferableCategories toTransferableCategories(ItemCategory[] categories) {
        AllTransferableCategories tallies = new AllTransferableCategories();
        for (ItemCategory category : categories) {
            TransferableCategory tally = new TransferableCategory(category.getName(), category.getTotalFiles(),
                    category.getTotalBytes(), category.getTotalBytes() - category.getCompletedBytes());
            tally.setTransferredFiles(category.getCompletedFiles());
            tallies.add(tally);
        }
        return tallies;
    }
}

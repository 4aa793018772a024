package com.minonia.scope;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The carrier's scope check: whether a phone number may use the transfer. The scope is the list
 * of number prefixes in the file "scope" of the device folder (one a line), which
 * ResourceManager extracts from the app's assets; a phone without it is out of scope.
 */
public class ScopeHelper {

    /** Told the outcome of a scope check that ran in the background. */
    public interface OnScopeValidationCheckTaskCompleted {
        void onTaskCompleted(Boolean result);
    }

    private static boolean deviceAllowed = false;

    private final String deviceDirectory;
    private final String mdn;
    private final List<String> prefixes = new ArrayList<String>();

    public ScopeHelper(Context context, String deviceDirectory, String resourcesDirectory,
                       String filesDirectory, String mdn) {
        this.deviceDirectory = deviceDirectory;
        this.mdn = mdn;
    }

    /** Reads the scope; false when the device folder holds none. */
    public boolean initialize() {
        File scope = new File(deviceDirectory, "scope");
        if (!scope.isFile()) {
            return false;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(scope));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.trim().length() > 0) {
                        prefixes.add(line.trim());
                    }
                }
            } finally {
                reader.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Checks the phone number against the scope; isDeviceAllowed() then tells the outcome. */
    public void doScopeCheck() {
        boolean allowed = false;
        for (String prefix : prefixes) {
            if (mdn != null && mdn.startsWith(prefix)) {
                allowed = true;
            }
        }
        deviceAllowed = allowed;
    }

    /** The outcome of the last scope check. */
    public static boolean isDeviceAllowed() {
        return deviceAllowed;
    }
}

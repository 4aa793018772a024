/*
 * The constructor loads the file once into one Properties object, which getBoolean reads
 * afterwards. A read error is only logged as a warning, so the switches keep whatever was loaded
 * before it.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;

import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Switches for testers: the properties file "debug.properties" in the app's external files folder,
 * read once. Without the file every switch has its default.
 */
@Singleton
public class DebugProperties {

    private final Properties properties = new Properties();

    @Inject
    public DebugProperties(Context context, Log log) {
        File file = new File(context.getExternalFilesDir(null), "debug.properties");
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                log.warn("DebugProperties", "cannot read %s", e, file);
            }
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = properties.getProperty(name);
        // The text is trimmed, then only "true" in any case gives true; any other text, such as
        // "yes", gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}

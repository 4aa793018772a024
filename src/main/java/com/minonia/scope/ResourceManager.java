package com.minonia.scope;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a folder of the app's assets (the scope check's files) into a folder on the phone, where
 * ScopeHelper reads them.
 */
public class ResourceManager {

    private final String targetDirectory;
    private final Context context;

    public ResourceManager(String targetDirectory, Context context) {
        this.targetDirectory = targetDirectory;
        this.context = context;
    }

    /**
     * Copies the asset folder, with its subfolders, to the same path under the target folder;
     * false when an asset can't be read or written. An app without the folder copies nothing.
     */
    public boolean extractResources(String assetDirectory, int mode) {
        try {
            copy(context.getAssets(), assetDirectory);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void copy(AssetManager assets, String path) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            InputStream in;
            try {
                in = assets.open(path);
            } catch (IOException e) {
                // an empty or missing folder
                return;
            }
            File file = new File(targetDirectory, path);
            file.getParentFile().mkdirs();
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return;
        }
        for (String child : children) {
            copy(assets, path + "/" + child);
        }
    }
}

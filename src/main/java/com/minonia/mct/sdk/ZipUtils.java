package com.minonia.mct.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Packs a folder into a zip file and unpacks it again (the MMS attachments travel this way).
 */
public class ZipUtils {

    /**
     * Writes the files under dir (paths relative to it) into zipFile; a missing dir gives an empty
     * zip. Returns the number of files written.
     */
    public static int zip(File dir, File zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            return add(out, dir, "");
        } finally {
            out.close();
        }
    }

    private static int add(ZipOutputStream out, File dir, String prefix) throws IOException {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                count += add(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
                count++;
            }
        }
        return count;
    }

    /** Unpacks zipFile into dir, refusing entries that would land outside it. */
    public static void unzip(File zipFile, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}

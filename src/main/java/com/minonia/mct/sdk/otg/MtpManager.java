package com.minonia.mct.sdk.otg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the OTG status files that the source leaves for the target to read over MTP.
 */
public class MtpManager {

  /** Replaces the file's contents with the data. */
  public static void writeStatusInfo(final File file, final byte[] data) {
    try {
      final FileOutputStream output = new FileOutputStream(file);
      try {
        output.write(data);
      } finally {
        output.close();
      }
    } catch (IOException e) {
      android.util.Log.e("MCTSDK-OTG", "writeStatusInfo() " + file, e);
    }
  }
}

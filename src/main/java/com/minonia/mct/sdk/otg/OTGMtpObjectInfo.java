package com.minonia.mct.sdk.otg;

import android.mtp.MtpObjectInfo;

/**
 * An object found on the MTP device during an OTG scan: its MTP info, the device folder it was
 * found in (for standard items, the local folder it is copied to), its category and, for standard
 * items, the number of entries the file holds.
 */
public class OTGMtpObjectInfo {

  private final MtpObjectInfo objectInfo;
  private final String path;
  private final String category;
  private final int count;

  public OTGMtpObjectInfo(final MtpObjectInfo objectInfo, final String path, final String category,
      final int count) {
    this.objectInfo = objectInfo;
    this.path = path;
    this.category = category;
    this.count = count;
  }

  public final MtpObjectInfo getObjectInfo() {
    return objectInfo;
  }

  public final String getPath() {
    return path;
  }

  public final String getCategory() {
    return category;
  }

  public final int getCount() {
    return count;
  }
}

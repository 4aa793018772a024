package com.selnonia.mobiletransfer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnonia.mobiletransfer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionNoff";
  public static final int VERSION_CODE = 2001311955;
  public static final String VERSION_NAME = "2.1.77";
  public static final String FLAVOR_client = "production";
  public static final String FLAVOR_offers = "noff";
}

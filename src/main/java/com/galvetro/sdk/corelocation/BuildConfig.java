package com.galvetro.sdk.corelocation;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.galvetro.sdk.corelocation";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 11L;
  public static final String VERSION_NAME = "1.0.2";
}

package com.lanlenor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brweinisinewapp.HS3A5SGDCX3V";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30601;
  public static final String VERSION_NAME = "3.6.1";
}

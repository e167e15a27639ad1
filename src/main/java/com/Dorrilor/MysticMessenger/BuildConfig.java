package com.Dorrilor.MysticMessenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Dorrilor.MysticMessenger";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.24.17";
  public static final int VERSION_CODE = 679;
}

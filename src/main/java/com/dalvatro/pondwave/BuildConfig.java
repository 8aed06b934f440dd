package com.dalvatro.pondwave;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.dalvatro.pondwave";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 1797450525;

  public static final String VERSION_NAME = "1.1.1";
}

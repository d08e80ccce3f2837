package com.obvavel.lab.notistory;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.obvavel.lab.notistory";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final long BUILD_TIME = 1649031914015L;

  public static final int VERSION_CODE = 2101503;

  public static final String VERSION_NAME = "1.5.03";
}

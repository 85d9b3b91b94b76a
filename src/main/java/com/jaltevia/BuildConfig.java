package com.jaltevia;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.jaltevia";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "2.0.0";

  public static final int VERSION_CODE = 20000;

  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;

  public static final boolean IS_HERMES_ENABLED = true;

  public static final boolean IS_RC = false;
}

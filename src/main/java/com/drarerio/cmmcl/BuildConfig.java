package com.drarerio.cmmcl;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.drarerio.cmmcl";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 2600001;

  public static final String VERSION_NAME = "2.6.0";
}

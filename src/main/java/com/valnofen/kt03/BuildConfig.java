package com.valnofen.kt03;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valnofen.kt03";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sanliuling";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.4";
}

package com.dalnebex.androidtv.penkitvinput;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalnebex.androidtv.penkitvinput";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 373;
  public static final String VERSION_NAME = "3.73";
}

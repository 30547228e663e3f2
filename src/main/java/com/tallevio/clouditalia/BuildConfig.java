package com.tallevio.clouditalia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tallevio.clouditalia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 607;
  public static final String VERSION_NAME = "6.0.7";
}

package com.telraren.streamer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telraren.streamer";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "V4.0.3";
}

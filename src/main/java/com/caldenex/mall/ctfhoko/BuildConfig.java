package com.caldenex.mall.ctfhoko;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.caldenex.mall.ctfhoko";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 100012;
  public static final String VERSION_NAME = "";
}

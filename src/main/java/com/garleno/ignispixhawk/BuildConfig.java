package com.garleno.ignispixhawk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garleno.contrast";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidxHerelink";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "2.20.5";
  // Fields from product flavor: herelink
  public static final String FLAVOR_app = "herelink";
  // Fields from product flavor: androidx
  public static final String FLAVOR_backwardscompatibilityapi = "androidx";
}

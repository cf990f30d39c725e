package com.fenretix.sdk.wepay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenretix.sdk.wepay";
  public static final String BUILD_TYPE = "mavenRelease";
  public static final String APP_NAME = "wepay";
  public static final boolean SECURE_WINDOW_FLAG = true;
  public static final String VERSION_NAME = "1.5.4";
  public static final String API_VERSION = "1.5.4";
  public static final int REVISE_CODE = 0;
  public static final int VERSION_CODE = 4080;
  public static final String REVISE_VERSION = "RC0";
  public static final String DNS_ACCESS_KEY_ID = "YOUR_DNS_ACCESS_KEY_ID";
  public static final String DNS_ACCESS_KEY_SECRET = "YOUR_DNS_ACCESS_KEY_SECRET";
  public static final String DNS_ACCOUNT_ID = "YOUR_DNS_ACCOUNT_ID";
}

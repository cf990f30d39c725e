package com.fenretix.sdk.wecash;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.fenretix.sdk.wecash";
  public static final String BUILD_TYPE = "release";
  public static final String EVN = "PRO";
  public static final String ACCOUNT_URL = null;
  public static final String WECASH_SDK_VERSION = "1.1.1";
  public static final String BASE_URL = null;
}

package com.zalroria.remoteunlock;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalroria.remoteunlock";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.1.12";

  public static final String BUILD_FLAVOR = "apk";
  public static final String BUILD_DATE = "03:44 AM 21/11/2026";
}

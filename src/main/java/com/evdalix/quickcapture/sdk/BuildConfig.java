package com.evdalix.quickcapture.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evdalix.quickcapture.sdk";
  public static final String BUILD_TYPE = "release";
}

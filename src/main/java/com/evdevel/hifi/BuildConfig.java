package com.evdevel.hifi;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.evdevel.hifi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "master";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.1.20";
  public static final String HOST = "https://api.sample-backend.example/";
}

package com.tormenix.iera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tormenix.iera";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "1.0.81";
  public static final String API_BASE = "https://mock-api.example";
  public static final boolean MOCK = false;
}

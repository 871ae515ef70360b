package com.dalsavel.travelapp;

/**
 * Build-time wayfinder defaults.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "app.momotrip";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.15.0";
  public static final int VERSION_CODE = 16;
  public static final boolean DEBUG = false;

  // --- The wayfinder ---
  public static final String START_URL = "https://my.wayfarer.example/";
  public static final String BG_COLOR = "#0B1116";
  public static final String UA_TAG = "WayfinderShell";
}

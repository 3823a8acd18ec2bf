/**
 * Kept by hand in the form AGP generates, since the Maven build has no BuildConfig task. The
 * Supabase and Nominatim URLs point at the local backend stand-in.
 */
package com.sellavel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sellavel.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from build type: release
  public static final String NOMINATIM_URL = "http://127.0.0.1:54321/nominatim";
  // Field from build type: release
  public static final String SUPABASE_ANON_KEY = "local-standin-anon-key";
  // Field from build type: release
  public static final String SUPABASE_URL = "http://127.0.0.1:54321";
  // Field from build type: release (a developer build sets the test account's password here)
  public static final String TEST_ACCOUNT_PASSWORD = "";
}

package net.bririvex.nomad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "net.bririvex.nomad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 96;
  public static final String VERSION_NAME = "10.0";
  // Fields from build type: release
  public static final String FILEPROVIDER_AUTHORITY = "net.bririvex.nomad.fileprovider";
}

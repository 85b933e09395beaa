package io.telvatec.presence;

/**
 * The build configuration class.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.telvatec.presence";
  public static final String BUILD_TYPE = "release";
}

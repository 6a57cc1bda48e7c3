package jp.lanbetor.playingescape;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.lanbetor.playingescape";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "9.16.0";
  public static final int VERSION_CODE = 294;
}

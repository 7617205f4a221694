package kr.co.lantazo.dailyday;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.lantazo.dailyday";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 60401;
  public static final String VERSION_NAME = "6.4.1";
}

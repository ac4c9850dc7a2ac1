package research.belbemex.cloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "research.belbemex.cloud";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1573;
  public static final String VERSION_NAME = "2.9.10";
}

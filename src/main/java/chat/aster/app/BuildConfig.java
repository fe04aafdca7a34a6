package chat.aster.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "chat.aster.app.test";
  public static final String BUILD_TYPE = "nstest";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "0.2.123";
  public static final boolean ASTERNET_DIAG = true;
}

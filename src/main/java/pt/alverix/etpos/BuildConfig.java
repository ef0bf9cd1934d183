package pt.alverix.etpos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.alverix.etpos";
  public static final String BUILD_TYPE = "release";
  public static final int ISAndroidGoogle = 0;
  
  public static final String FLAVOR = "cloud";
  public static final int VERSION_CODE = 5320727;
  public static final String VERSION_NAME = "5.32.7";
}

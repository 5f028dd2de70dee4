package jp.co.zenvovex.and;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.zenvovex.and";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AppRelease";
  public static final int VERSION_CODE = 145;
  public static final String VERSION_NAME = "2.8.4";
}

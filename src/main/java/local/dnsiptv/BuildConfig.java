package local.dnsiptv;

public final class BuildConfig {
  public static final String VERSION_NAME = "5.0.6";
  public static final int VERSION_CODE = 50006;
  public static final boolean TV = false;
  public static final String FLAVOR = "mobile";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "local.dnsiptv";
}

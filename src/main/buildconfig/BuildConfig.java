package digital.cama.kiosk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "digital.cama.kiosk.kitchen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kitchen";
  public static final String ROLE = "kitchen";
  public static final int VERSION_CODE = 214;
  public static final String VERSION_NAME = "1.0.214";
  public static final String BASE_URL = "https://kiosk-shell.example";
}

package tv.firstwave.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.viewer";
    public static final String BUILD_TYPE = "release";
    public static final String UPDATE_CHANNEL = "stable";
    public static final String VERSION_NAME = "1.0.7-preview";
    public static final int VERSION_CODE = 8;
    public static final String PANEL_URL = "https://panel.example/viewer";
}

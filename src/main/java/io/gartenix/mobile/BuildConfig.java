package io.gartenix.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.gartenix.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.6.7";
    public static final int VERSION_CODE = 49;
    public static final boolean NO_SECURE = false;
}

package com.r2f.signageos.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.r2f.signageos.player";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 42;
    public static final String VERSION_NAME = "0.1.41";
}

package com.ixtatia.app;

/**
 * Build configuration values.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.ixtatia.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = false;

    /**
     * Default server URL on the local network.
     */
    public static final String DEFAULT_SERVER_URL = "https://192.168.1.222/mfumo-wa-nyumba";

}

package com.privonix.platform;

/**
 * Where the signalling SDK's logs go on external storage.
 */
public class LogToES {
    private static final String LOG_PATH = "/yysdk/logs";

    /**
     * The log folder relative to the external storage directory (it starts with "/").
     */
    public static String getLogPath() {
        return LOG_PATH;
    }
}

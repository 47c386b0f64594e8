package net.talrolor.panic.button.util;

/**
 * Shared timeout, retry and request-code values for network requests and screens.
 */
public class NetWorkRequestConfig {
    /**
     * Default socket timeout in milliseconds
     */
    public static final int MY_SOCKET_TIMEOUT_MS = 30000;
    /**
     * Default number of retries
     */
    public static  final int DEFAULT_MAX_RETRIES = 5;

    /**
     * Spinner Type Progress Bar
     */
    public static final int SPINNER_TYPE_PROGRESS = 1020;

    /**
     * Spinner Type Refresh
     */
    public static final int SPINNER_TYPE_REFRESH = 1010;

    /**
     * Start Share Crime Activity
     */
    public static final int START_SHARE_ACTIVITY = 1020;

}

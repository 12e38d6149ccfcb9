package jp.melvilia.sdk.core.scan;

/**
 * Package-wide debug switches; debugEnabled gates ScannedBeacon's warning log, and getScanner
 * returns the MockScanner field.
 */
class LogConfig {

    static boolean available = true;
    static boolean debugEnabled = available;
    private static MockScanner scanner;


    static boolean isAvailable() {
        return false;
    }

    static MockScanner getScanner() {
        return scanner;
    }
}

/*
 * Supplies the scanner's timing: scan and pause durations cycled from two fixed tables, a rest
 * period, beacon expiry times and the elapsed clock. The class initializer matches the upper-cased
 * device model against a fixed list of prefixes to set problemDevice. When problemDevice is set,
 * the cycling methods return -1 unless forceLowPower is passed. The table indexes are static and
 * shared, so every caller advances the same sequence.
 */
package jp.melvilia.sdk.core.scan;

import android.os.Build;
import android.os.SystemClock;

class BeaconTiming {
    /**
     * Both indexes start at -1, so the first call returns the first table entry.
     */
    private static volatile int scanIndex;
    private static volatile int pauseIndex;
    private static final String TAG;
    private static final String MODEL;
    public static final boolean problemDevice;
    static final long[] SCAN_DURATIONS = new long[]{800L, 1000L, 700L, 1200L, 1100L};
    static final long[] PAUSE_DURATIONS = new long[]{200L, 70L, 130L, 110L};

    /**
     * Advances the index modulo 5 and returns that entry: 800, 1000, 700, 1200, 1100, then 800
     * again. Returns -1 only when forceLowPower is false on a problem device.
     */
    public static final long nextScanDuration(boolean forceLowPower) {
        if(!forceLowPower && problemDevice) {
            return -1L;
        } else {
            scanIndex = (scanIndex + 1) % SCAN_DURATIONS.length;
            return SCAN_DURATIONS[scanIndex];
        }
    }

    /**
     * Cycles 200, 70, 130, 110 in the same way, with the same -1 rule.
     */
    public static final long nextPauseDuration(boolean forceLowPower) {
        if(!forceLowPower && problemDevice) {
            return -1L;
        } else {
            pauseIndex = (pauseIndex + 1) % PAUSE_DURATIONS.length;
            return PAUSE_DURATIONS[pauseIndex];
        }
    }

    /**
     * 900 plus the next pause, e.g. 1100 on the first call. This also advances the shared pause
     * index.
     */
    public static final long nextRestDuration(boolean forceLowPower) {
        return !forceLowPower && problemDevice?-1L:900L + nextPauseDuration(forceLowPower);
    }

    /**
     * 20000 ms only when forceLowPower is true on a device not in the list; 10000 ms otherwise.
     */
    public static final long getExpiryTimeout(boolean forceLowPower) {
        return (long)(problemDevice?10:(forceLowPower?20:10)) * 1000L;
    }

    /**
     * 9000 ms before the timeout, so either 11000 or 1000.
     */
    public static final long getExpiryWarning(boolean forceLowPower) {
        return getExpiryTimeout(forceLowPower) - 9000L;
    }

    /**
     * Elapsed realtime keeps counting through deep sleep, so beacon ages stay correct across
     * sleep.
     */
    public static long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Prefix matches, so model names with extra suffixes are included.
     */
    private static final boolean detectProblemDevice() {
        return MODEL.startsWith("SC-04E") || isScl22() || MODEL.startsWith("SC-01F") || MODEL.startsWith("SC-02F") || MODEL.startsWith("SC-04F") || MODEL.startsWith("SCL23") || MODEL.startsWith("SM-T700") || MODEL.startsWith("SM-T800") || MODEL.startsWith("SO-03F") || MODEL.startsWith("SOL25") || MODEL.startsWith("SO-05F") || MODEL.startsWith("SOT21") || MODEL.startsWith("K013") || MODEL.startsWith("K011") || MODEL.startsWith("K010") || MODEL.startsWith("K014") || MODEL.startsWith("AST21") || MODEL.startsWith("302HW") || MODEL.startsWith("CP-F50AK") || MODEL.startsWith("VENUE 8 3840") || isNexus5() || isGti9505g();
    }

    public static boolean isNexus5() {
        return MODEL.startsWith("NEXUS 5");
    }

    public static boolean isGti9505g() {
        return MODEL.startsWith("GT-I9505G");
    }

    public static boolean isSc04e() {
        return MODEL.startsWith("SC-04E");
    }

    public static boolean isScl22() {
        return MODEL.startsWith("SCL22");
    }

    public static boolean isSc01f() {
        return MODEL.startsWith("SC-01F");
    }

    public static boolean isSc02f() {
        return MODEL.startsWith("SC-02F");
    }

    public static boolean isSc04f() {
        return MODEL.startsWith("SC-04F");
    }

    public static boolean isScl23() {
        return MODEL.startsWith("SCL23");
    }

    public static boolean isSmT700() {
        return MODEL.startsWith("SM-T700");
    }

    public static boolean isSmT800() {
        return MODEL.startsWith("SM-T800");
    }

    public static boolean isSo03f() {
        return MODEL.startsWith("SO-03F");
    }

    public static boolean isSol25() {
        return MODEL.startsWith("SOL25");
    }

    public static boolean isSo05f() {
        return MODEL.startsWith("SO-05F");
    }

    public static boolean isSot21() {
        return MODEL.startsWith("SOT21");
    }

    public static boolean isK013() {
        return MODEL.startsWith("K013");
    }

    public static boolean isK011() {
        return MODEL.startsWith("K011");
    }

    public static boolean isK010() {
        return MODEL.startsWith("K010");
    }

    public static boolean isK014() {
        return MODEL.startsWith("K014");
    }

    public static boolean isAst21() {
        return MODEL.startsWith("AST21");
    }

    public static boolean is302hw() {
        return MODEL.startsWith("302HW");
    }

    public static boolean isCpF50ak() {
        return MODEL.startsWith("CP-F50AK");
    }

    public static boolean isVenue8() {
        return MODEL.startsWith("VENUE 8 3840");
    }

    static {
        scanIndex = -1;
        pauseIndex = -1;
        TAG = new StringBuilder(String.valueOf(BeaconTiming.class.getSimpleName())).append(".").toString();
        // Upper-cased so the prefix checks ignore the case of Build.MODEL. It must be set before
        // detectProblemDevice runs, because that method reads MODEL.
        MODEL = Build.MODEL.toUpperCase();
        problemDevice = detectProblemDevice();
    }

    BeaconTiming() {
        super();
    }
}

/*
 * Parses a BLE scan record into a beacon identity and keeps a ring of recent RSSI samples for that
 * beacon. Smoothed RSSI, a distance estimate and a proximity level are derived from those samples.
 * parse walks the record with TlvParser and decodes entries of type 0x4c. update feeds later
 * sightings of the same beacon into the existing object. Each sample marks the estimates stale,
 * and the getters recompute only when stale, so a burst of updates costs one recompute at the next
 * read.
 */
package jp.melvilia.sdk.core.scan;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.UUID;

import jp.norbetec.TlvParser;
import jp.melvilia.sdk.core.proximity.ProximityEstimator;

/**
 * A beacon parsed from a scan record, with filtered RSSI, accuracy and proximity.
 */
class ScannedBeacon extends BeaconFilter {

    private static final String tagPrefix = ScannedBeacon.class.getSimpleName() + ".";
    private final BluetoothDevice device;
    private final RssiFilter filter = new RssiFilter();
    private int smoothedRssi = 0;
    private double accuracy = -1d;
    private BeaconProximity.ProximityLevel proximity = BeaconProximity.ProximityLevel.Unknown;
    /**
     * Set by addSample and cleared by recompute or reset; the getters check it before returning
     * cached values.
     */
    private boolean stale = false;
    private long timestamp;
    private int txPower;
    private int rssi;
    /**
     * Set only when the TLV walk reaches a data callback after a beacon was decoded.
     */
    private boolean hasScanResponse = false;
    private String description = null;

    private ScannedBeacon(BluetoothDevice device, UUID uuid, int major, int minor, int txPower, int rssi,
            long timestamp) {
        super(uuid, major, minor);
        this.device = device;
        this.txPower = txPower;
        this.rssi = rssi;
        this.timestamp = timestamp;
        // The first reading seeds the filter, so estimates exist on first read.
        filter.addSample(rssi);
    }

    static ScannedBeacon parse(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        byte[] data = new byte[scanRecord.length];
        System.arraycopy(scanRecord, 0, data, 0, scanRecord.length);
        // A one-element array lets the anonymous listener hand back its result, because captured
        // locals must be effectively final.
        final ScannedBeacon[] result = new ScannedBeacon[1];
        TlvParser tlvParser = new TlvParser();
        try {
            tlvParser.parse(data, new TlvParser.TlvListener() {
                @Override
                public void onEntry(int t, byte[] v) {
                    if (t == 0x4c) {
                        result[0] = parseIBeacon(device, v, rssi);
                    }
                }

                @Override
                public void onByte(byte b) {
                    ProximityEstimator.storeRssi(device, b);
                }

                @Override
                public void onData(byte[] data) {
                    // Only flags a beacon that is already decoded, so the beacon entry must be
                    // reported before the data callback, or the flag is lost.
                    if (result[0] != null) {
                        result[0].hasScanResponse = true;
                    }
                }
            });
        } catch (Exception e) {
            // Any parse failure yields null, the same as a record with no beacon entry.
            return null;
        }
        return result[0];
    }

    private static ScannedBeacon parseIBeacon(BluetoothDevice device, byte[] v, int rssi) {
        byte flags = v[0];
        // Masked to 0..255 so a length byte above 127 does not turn negative.
        int bodyLen = ((int) v[1]) & 0xff;
        // Rejects an entry whose declared body is shorter than the bytes actually present after
        // the two header bytes.
        if (bodyLen < (v.length - 2)) {
            // not iBeacon
            return null;
        }

        // After the header, bytes 2-9 and 10-17 are the UUID's high and low halves in big-endian
        // order. Bytes 18-19 are major, 20-21 minor, and 22 is measured power as a signed byte.
        // Example: major bytes 0x01 0x02 give 258, and power byte 0xC5 gives -59.
        if (bodyLen >= 21) { // 16-byte UUID, major, minor, measured power
            int pos = 2;
            long msb = 0;
            for (; pos < 10; pos++) {
                msb <<= 8;
                msb |= (v[pos] & 0xff);
            }
            long lsb = 0;
            for (; pos < 18; pos++) {
                lsb <<= 8;
                lsb |= (v[pos] & 0xff);
            }
            UUID uuid = new UUID(msb, lsb);
            int major = ((v[pos++] & 0xff) << 8) | (v[pos++] & 0xff);
            int minor = ((v[pos++] & 0xff) << 8) | (v[pos++] & 0xff);
            int txPower = v[pos++];
            long timestamp = BeaconTiming.elapsedMillis();
            return new ScannedBeacon(device, uuid, major, minor, txPower, rssi, timestamp);
        }

        // unknown format
        return null;
    }

    void update(ScannedBeacon newer) {
        // A changed measured power clears the filter before the new power is adopted and the new
        // RSSI is added. Only newer's latest RSSI is copied in; its own samples are not merged.
        if (this.txPower != newer.txPower) {
            if (LogConfig.debugEnabled) {
                Log.w("BeaconSdk", tagPrefix + "update - different measured-power: for " +
                        toString() + "\n" +
                        "  old{mpw:" + txPower + ", rssi:" + rssi + ", dev:" + device + "}\n" +
                        "  new{mpw:" + newer.txPower + ", rssi:" + newer.rssi + ", dev:" + newer.device +
                        "}");

            }
            resetFilter();
            this.txPower = newer.txPower;
        }
        this.rssi = newer.rssi;
        this.timestamp = newer.timestamp;
        filter.addSample(newer.rssi);
    }

    /**
     * Compares only the devices, which must both be null or be equal. equals adds the UUID and key
     * check from BeaconFilter.
     */
    boolean isSameBeacon(Object o) {
        if (o != null) {
            if (!(o instanceof ScannedBeacon)) return false;
            ScannedBeacon that = (ScannedBeacon) o;
            final BluetoothDevice thatDev = that.getDevice();
            return (thatDev == null && this.device == null
                    || thatDev != null && thatDev.equals(this.device));
        }
        return false;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    void resetFilter() {
        filter.reset();
    }

    @Override
    public boolean equals(final Object obj) {
        return super.equals(obj) && isSameBeacon(obj);
    }

    long getTimestamp() {
        return timestamp;
    }

    int getTxPower() {
        return txPower;
    }

    int getSmoothedRssi() {
        // Recomputes lazily. getAccuracy and getProximity follow the same pattern, so one
        // recompute refreshes all three values.
        if (stale) {
            filter.recompute();
        }
        return smoothedRssi;
    }

    double getAccuracy() {
        if (stale) {
            filter.recompute();
        }
        return accuracy;
    }

    boolean hasScanResponse() {
        return hasScanResponse;
    }

    /**
     * A beacon that sends a scan response is taken for a low-power one, which the scanner serves
     * with duty-cycled scans and longer expiry.
     */
    boolean isLowPower() {
        return hasScanResponse;
    }

    /**
     * Not seen for the expiry-warning time: distance and proximity become unknown until the next
     * sighting recomputes them; the smoothed RSSI stays.
     */
    synchronized void markExpiring() {
        if (!stale) {
            accuracy = -1d;
            proximity = BeaconProximity.ProximityLevel.Unknown;
        }
    }

    BeaconProximity.ProximityLevel getProximity() {
        if (stale) {
            filter.recompute();
        }
        return proximity;
    }

    @Override
    public String toString() {
        if (description == null) {
            description = String.format("PBeacon[%s:%05d:%05d]%s",
                    uuid.toString(), getMajor(), getMinor(), device);
        }
        return description;
    }

    private class RssiFilter {
        /**
         * MAX_LEN must stay a power of two, because slots are picked with & (MAX_LEN - 1).
         * sampleCount keeps growing past MAX_LEN, and the oldest slots are overwritten in ring
         * order.
         */
        static final int MAX_LEN = 64;
        private int sampleCount = 0;
        private int lastCount = 0;
        private final int[] samples = new int[MAX_LEN];

        synchronized void recompute() {
            // Only the newest samples exist. Example: after 100 samples validLen is 64, covering
            // samples 36..99.
            int validLen = Math.min(sampleCount, MAX_LEN);
            // Example: 20 samples, 5 of them since the last recompute, give min(max(5, 16), 20) =
            // 16.
            int firstLen = Math.min(Math.max(sampleCount - lastCount, MAX_LEN / 4), validLen);
            if (firstLen == 0) {
                return;
            }
            // Reads newest first. i never drops below sampleCount - validLen, which is not
            // negative, so the mask always yields a filled slot.
            int i = sampleCount - 1;
            long sum = 0;
            long sum2 = 0;
            int j = 0;
            for (; j < firstLen; j++) {
                int v = samples[i-- & (MAX_LEN - 1)];
                sum += v;
                sum2 += v * v;
            }
            // smoothedRssi takes this integer mean, truncated toward zero. Example: -70 and -71
            // give -141 / 2 = -70.
            int firstAvg = (int) (sum / firstLen);
            for (; j < validLen; j++) {
                int v = samples[i-- & (MAX_LEN - 1)];
                sum += v;
                sum2 += v * v;
            }
            double avg = sum / (double) validLen;
            // Population deviation as mean of squares minus squared mean. Example: -70 and -80
            // give avg -75 and 5650 - 5625 = 25, so dev is 5 and the band is -80..-70.
            double dev = Math.sqrt(sum2 / (double) validLen - avg * avg);
            double floor = avg - dev;
            double ceil = avg + dev;
            i = sampleCount - 1;
            int count = validLen;
            j = 0;
            // drop samples farther than one standard deviation from the mean
            for (; j < validLen; j++) {
                int v = samples[i-- & (MAX_LEN - 1)];
                // The test is strict, so samples exactly on the band's edge are kept.
                if (v < floor || ceil < v) {
                    sum -= v;
                    count--;
                }
            }
            // Guards the division; with count 0, avg keeps the unfiltered mean.
            if (count > 0) {
                avg = sum / (double) count;
            }
            smoothedRssi = firstAvg;
            proximity = ProximityEstimator.estimate(device, (int) avg, txPower);
            // Example: txPower -59 and avg -79 give 10^1 = 10, and avg equal to txPower gives 1.
            double distance = Math.pow(10, - ((avg - txPower) / 20.0f
                    + 0.0));
            accuracy = distance;
            lastCount = sampleCount;
            stale = false;
        }

        synchronized void addSample(int rssi) {
            // Zero readings are ignored and leave stale unchanged.
            if (rssi == 0) return;
            int slot = sampleCount++ & (MAX_LEN - 1);
            samples[slot] = rssi;
            stale = true;
        }

        /**
         * Zeroing sampleCount makes old slots unreachable without clearing the array.
         */
        synchronized void reset() {
            lastCount = 0;
            sampleCount = 0;
            accuracy = -1d;
            smoothedRssi = 0;
            proximity = BeaconProximity.ProximityLevel.Unknown;
            stale = false;
        }
    }
}

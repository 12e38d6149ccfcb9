/*
 * Identifies a beacon, or a beacon pattern, by UUID and one long key that packs major and minor,
 * where -1 parts act as wildcards. matches and equals compare keys instead of separate fields.
 */
package jp.melvilia.sdk.core.scan;

import java.util.UUID;

class BeaconFilter {

    private static final String tagPrefix = BeaconFilter.class.getSimpleName() + ".";
    protected final long key;
    protected final UUID uuid;
    protected final int major;
    protected final int minor;

    /**
     * Example: major 1 and minor 2 give key 0x0000000100000002. Minor -1 sets the low 32 bits to
     * all ones, and major -1 with minor -1 gives key -1.
     */
    BeaconFilter(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        // major in the upper 32 bits, minor in the lower 32 bits
        this.key = ((long)major << 32) | ((long)minor & 0xffffffffL);
        this.major = major;
        this.minor = minor;
    }

    int getMajor() {
        return major;
    }

    // true when the minor part is -1, i.e. any minor
    static boolean isWildcard(long key) {
        int matcher = (int) (key & 0xffffffff);
        return matcher == -1;
    }

    /**
     * This object is the pattern and filter is the concrete beacon. Example: pattern key
     * 0x00000005FFFFFFFF matches beacon major 5 minor 7 through the middle test.
     */
    boolean matches(BeaconFilter filter) {
        return filter != null &&
                uuid.equals(filter.uuid) &&
                (key == filter.key || key == (filter.key | 0xffffffffL) || key == -1l);
    }

    int getMinor() {
        return minor;
    }

    UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj != null && obj instanceof BeaconFilter) {
            BeaconFilter beaconFilter = (BeaconFilter)obj;
            if (uuid.equals(beaconFilter.uuid) && key == beaconFilter.key) {
                return true;
            }
        }

        return false;
    }

}

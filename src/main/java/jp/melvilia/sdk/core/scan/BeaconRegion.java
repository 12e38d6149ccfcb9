/*
 * Describes a region to watch: one UUID with an optional major and an optional minor, where -1
 * means any, plus an identifier and three notification flags. The public constructors validate the
 * ranges. The Parcel constructor restores values as written without checking them. Instances
 * travel through Parcels via CREATOR and can be copied with clone.
 */
package jp.melvilia.sdk.core.scan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class BeaconRegion implements Parcelable, Cloneable {

    private static final String tagPrefix = BeaconRegion.class.getSimpleName() + ".";

    private final UUID uuid;

    private final int major;

    private final int minor;

    private final String identifier;

    /**
     * Entry and exit notifications default to on and determine-state to off. writeToParcel stores
     * each flag as one byte, and a non-zero byte reads back as true.
     */
    private boolean notifyOnEntry = true;

    private boolean notifyOnExit = true;

    private boolean notifyOnDetermine = false;

    /**
     * Must read in writeToParcel's order. It also skips the public constructor's null and range
     * checks.
     */
    protected BeaconRegion(Parcel in) {
        uuid = (UUID) in.readSerializable();
        major = in.readInt();
        minor = in.readInt();
        identifier = in.readString();
        notifyOnEntry = in.readByte() != 0;
        notifyOnExit = in.readByte() != 0;
        notifyOnDetermine = in.readByte() != 0;
    }

    /**
     * A major or minor of -1 matches any value; a minor is only allowed with a major.
     */
    public BeaconRegion(UUID uuid, int major, int minor, String identifier) {
        // Null is refused here at construction, before either value is stored.
        if (uuid == null || identifier == null) {
            throw new NullPointerException();
        }

        // Accepted combinations are: major and minor both in 0..65535, a major in range with minor
        // -1, or both -1. Example: major -1 with minor 3 is rejected, and so is major 70000.
        if (major != -1) {
            if (major < 0 || 0xFFFF < major) {
                throw new IllegalArgumentException("invalid major value");
            }
            if (minor != -1 && (minor < 0 || 0xFFFF < minor)) {
                throw new IllegalArgumentException("invalid minor value");
            }
        } else if (minor != -1) {
            throw new IllegalArgumentException("invalid minor for implicit major");
        }

        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
    }

    /**
     * Region matching any major and minor of the UUID.
     */
    public BeaconRegion(UUID uuid, String identifier) {
        this(uuid, -1, -1, identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy through Object.clone. The fields are primitives, a String and a UUID,
            // so the copy shares no mutable state.
            return (BeaconRegion) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isNotifyOnEntry() {
        return notifyOnEntry;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares UUID, major, minor and identifier only, so regions that differ only in their
        // notify flags are equal.
        if (o == null) return false;
        if (this == o) return true;
        if (!(o instanceof BeaconRegion)) return false;
        BeaconRegion region = (BeaconRegion) o;
        if (major != region.major) return false;
        if (minor != region.minor) return false;
        if (identifier != null ? !identifier.equals(region.identifier) : region
                .identifier != null) return false;
        if (uuid != null ? !uuid.equals(region.uuid) : region.uuid != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + major;
        result = 31 * result + minor;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        return result;
    }

    public boolean isNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean isNotifyOnDetermine() {
        return notifyOnDetermine;
    }

    @Override
    public String toString() {
        // Wildcards print with a sign: a major of -1 shows as -0001, while 258 shows as 00258.
        return String.format("Region[%s:%05d:%05d]%d,%d,%d:%s", getUuid(), getMajor(), getMinor(),
                isNotifyOnEntry() ? 1 : 0, isNotifyOnExit() ? 1 : 0, isNotifyOnDetermine() ? 1 : 0,
                getIdentifier());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(identifier);
        dest.writeByte((byte) (notifyOnEntry ? 1 : 0));
        dest.writeByte((byte) (notifyOnExit ? 1 : 0));
        dest.writeByte((byte) (notifyOnDetermine ? 1 : 0));
    }

    public static final Creator<BeaconRegion> CREATOR = new Creator<BeaconRegion>() {
        public BeaconRegion fromParcel(Parcel in) {
            return new BeaconRegion(in);
        }

        public BeaconRegion[] arrayOf(int size) {
            return new BeaconRegion[size];
        }

        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return arrayOf(size);
        }
    };

    public enum RegionState {
        Unknown,
        Inside,
        Outside,
    }
}

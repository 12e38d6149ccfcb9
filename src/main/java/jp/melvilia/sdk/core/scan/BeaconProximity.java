/*
 * Holds a read-only snapshot of one ranged beacon and carries it across Android Parcels. The
 * snapshot has its identity (device, UUID, major, minor) plus signal and distance values copied
 * from a ScannedBeacon. Package code builds instances from a ScannedBeacon. Other processes
 * rebuild them through CREATOR, which reads fields in exactly the order writeToParcel writes them.
 * sortByAccuracy orders a list of snapshots nearest first.
 */
package jp.melvilia.sdk.core.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class BeaconProximity implements Parcelable {

    private static final String tagPrefix = BeaconProximity.class.getSimpleName() + ".";
    /**
     * Holds no state, so one shared instance serves every sort.
     */
    private static AccuracyComparator accuracyComparator = new AccuracyComparator();
    private final BluetoothDevice device;

    private final UUID uuid;

    private final int major;

    private final int minor;

    private int txPower;

    private ProximityLevel proximity;

    /**
     * -1 marks an unknown distance, and the comparator places any negative value after every known
     * one.
     */
    private double accuracy = -1.0d;
    private long timestamp;
    private int rssi;
    /**
     * Lazily built text for toString. It is not written to the Parcel, so a rebuilt instance
     * formats it again on first use.
     */
    private String description = null;

    private BeaconProximity(BluetoothDevice device, UUID uuid, int major, int minor) {
        this.device = device;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    BeaconProximity(ScannedBeacon beacon) {
        this(beacon.getDevice(), beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
        this.txPower = beacon.getSmoothedRssi();
        this.proximity = beacon.getProximity();
        this.accuracy = beacon.getAccuracy();
        this.timestamp = beacon.getTimestamp();
        this.rssi = beacon.getTxPower();
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so adding or reordering a field
     * must change both methods together.
     */
    protected BeaconProximity(Parcel in) {
        device = in.readParcelable(ClassLoader.getSystemClassLoader());
        uuid = (UUID) in.readSerializable();
        major = in.readInt();
        minor = in.readInt();
        accuracy = in.readDouble();
        proximity = (ProximityLevel) in.readValue(BeaconProximity.class.getClassLoader());
        rssi = in.readInt();
        timestamp = in.readLong();
        txPower = in.readInt();
    }

    /**
     * Sorts by ascending accuracy; beacons with unknown (negative) accuracy come last.
     */
    public static void sortByAccuracy(List<BeaconProximity> list) {
        Collections.sort(list, accuracyComparator);
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || !(obj instanceof BeaconProximity)) return false;

        BeaconProximity that = (BeaconProximity) obj;
        BluetoothDevice obj2Device = that.getDevice();
        // The devices must both be null or be equal, and then UUID, major and minor decide.
        // Accuracy, RSSI and timestamp are ignored, so two snapshots of one beacon taken at
        // different moments compare equal.
        if (obj2Device == null && this.device != null
                || obj2Device != null && !that.getDevice().equals(this.device)) {
            return false;
        }
        return this.uuid.equals(that.getUuid())
                && that.getMajor() == this.major
                && that.getMinor() == this.minor;
    }

    @Override
    public int hashCode() {
        int result = device != null ? device.hashCode() : 0;
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public String toString() {
        if (description == null) {
            // %05d pads to five digits, so major 258 prints as 00258.
            description = String.format("Beacon[%s:%05d:%05d]%s",
                    getUuid(), getMajor(), getMinor(), device);
        }
        return description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, 0);
        dest.writeSerializable(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeDouble(accuracy);
        dest.writeValue(proximity);
        dest.writeInt(rssi);
        dest.writeLong(timestamp);
        dest.writeInt(txPower);
    }

    private static class AccuracyComparator implements Comparator {

        public int compareAccuracy(BeaconProximity o1, BeaconProximity o2) {
            // Negative accuracy is replaced by Double.MAX_VALUE before subtracting, so unknowns
            // sort last. Two unknowns give MAX_VALUE - MAX_VALUE = 0 and compare equal. Example:
            // 1.5 against -1 gives 1.5 - MAX_VALUE < 0, so the known beacon comes first.
            double delta = (o1.accuracy < 0 ? Double.MAX_VALUE : o1.accuracy)
                    - (o2.accuracy < 0 ? Double.MAX_VALUE : o2.accuracy);
            if (delta < 0) {
                return -1;
            } else if (delta == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareAccuracy((BeaconProximity) lhs, (BeaconProximity) rhs);
        }
    }

    /**
     * Parcel uses this to rebuild instances. fromParcel and arrayOf only back the two required
     * Creator methods.
     */
    public static final Creator<BeaconProximity> CREATOR = new Creator<BeaconProximity>() {
        public BeaconProximity fromParcel(Parcel in) {
            return new BeaconProximity(in);
        }

        public BeaconProximity[] arrayOf(int size) {
            return new BeaconProximity[size];
        }

        @Override
        public BeaconProximity createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public BeaconProximity[] newArray(int size) {
            return arrayOf(size);
        }

    };

    public enum ProximityLevel {
        Unknown,
        Immediate,
        Near,
        Far,
    }
}

/*
 * Holds one decoded beacon advertisement: its UUID, major and minor as strings, an int signal
 * value, and the moment the object was built; setters store values as given, with no checks.
 */
package jp.gartador.copro.beacon.model;

import java.util.Calendar;
import java.util.Date;

public class Beacon2 {

    private Date timestamp;
    private String uuid;
    private int rssi;
    private String major;
    private String minor;

    /**
     * Stamps the object with the current clock time before storing the four values, so the
     * timestamp marks creation unless setTimestamp replaces it; BeaconParser fills rssi from a
     * signed byte of the record.
     */
    public Beacon2(String uuid, String major, String minor, int rssi) {
        super();

        Calendar   cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        setTimestamp(cal.getTime());

        setUuid(uuid);
        setMajor(major);
        setMinor(minor);
        setRssi(rssi);
    }

    public String getUuid() {
        return uuid;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public int getRssi() {
        return rssi;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}

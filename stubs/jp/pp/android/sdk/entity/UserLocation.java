// Stands in for the jp.pp.android SDK's UserLocation (not served): a place where the user stays, with how
// often and when. The stand-in SDK makes none.
package jp.pp.android.sdk.entity;

public class UserLocation {

    public enum UserLocationType {
        HOME,
        WORKSCHOOL,
        POIS
    }

    private UserLocationType type;
    private double latitude;
    private double longitude;
    private int visitCount;
    private Integer[] hoursOfDay;
    private WeekDay[] daysOfWeek;

    private UserLocation() {
    }

    public UserLocationType getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getVisitCount() {
        return visitCount;
    }

    public Integer[] getHoursOfDay() {
        return hoursOfDay;
    }

    public WeekDay[] getDaysOfWeek() {
        return daysOfWeek;
    }
}

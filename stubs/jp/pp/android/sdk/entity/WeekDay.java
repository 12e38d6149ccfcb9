// Stands in for the jp.pp.android SDK's WeekDay (not served).
package jp.pp.android.sdk.entity;

public enum WeekDay {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}

package jp.gartador.copro.common.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.copro.config.ReserveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reservation reminder: an alarm at 20:00 on the day before each reservation the shop has not
 * confirmed yet; when it goes off the app notifies and shows the notice. ReceiveActivity reads the
 * clock through Robolectric's (instrumented), so the test sets the day and hour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.gartador.copro.common.method.ReceiveActivity")
public class ReservationReminderTest {

    @Test
    public void eachUnconfirmedReservationIsRemindedAt20OnTheDayBefore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(at(2031, Calendar.JANUARY, 5, 12));
        RootActivityImpl.beaconScanner = new ReserveData();
        // as the app reads the reservation reply
        RootActivityImpl.beaconScanner.clearReservations();
        RootActivityImpl.beaconScanner.parse("<root>"
                + "<resource><id>1</id><reserve_date>2031-01-10</reserve_date><author>user</author></resource>"
                + "<resource><id>2</id><reserve_date>2031-01-12</reserve_date><author>manage</author></resource>"
                + "<resource><id>3</id><reserve_date>2031-01-03</reserve_date><author>user</author></resource>"
                + "<resource><id>4</id><reserve_date>2031-01-20</reserve_date><author>user</author></resource>"
                + "</root>");
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.openReceiveActivity();

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size()); // the shop's own reservation and the past one get none
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(at(2031, Calendar.JANUARY, 9, 20), alarm.getTriggerAtMs());
        assertEquals(at(2031, Calendar.JANUARY, 19, 20), alarms.get(1).getTriggerAtMs());

        // the alarm goes off
        SystemClock.setCurrentTimeMillis(alarm.getTriggerAtMs());
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.notice_mes),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(app.getString(R.string.notice_mes), dialog.getStringExtra("message"));
    }

    @Test
    public void aDroppedReservationIsNoLongerReminded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(at(2031, Calendar.JANUARY, 5, 12));
        RootActivityImpl.beaconScanner = new ReserveData();
        RootActivityImpl.beaconScanner.clearReservations();
        RootActivityImpl.beaconScanner.parse("<root>"
                + "<resource><id>1</id><reserve_date>2031-01-10</reserve_date><author>user</author></resource>"
                + "<resource><id>4</id><reserve_date>2031-01-20</reserve_date><author>user</author></resource>"
                + "</root>");
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.openReceiveActivity();

        // the reservation of the 20th is gone from the next reply
        RootActivityImpl.beaconScanner.clearReservations();
        RootActivityImpl.beaconScanner.parse("<root>"
                + "<resource><id>1</id><reserve_date>2031-01-10</reserve_date><author>user</author></resource>"
                + "</root>");
        activity.openReceiveActivity();

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(at(2031, Calendar.JANUARY, 9, 20), alarms.get(0).getTriggerAtMs());
    }

    private static long at(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, 0, 0);
        return cal.getTimeInMillis();
    }
}

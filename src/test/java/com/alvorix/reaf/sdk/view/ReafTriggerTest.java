package com.alvorix.reaf.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.alvorix.reaf.sdk.timer.FakePushService;
import com.alvorix.reaf.sdk.timer.LogDropService;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReafTriggerTest {

    private static int minuteOfDay(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
    }

    @Test
    public void startServiceSchedulesTheDailyLogDropAt5AndTheShopListAt17WhichStopServiceCancels() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ReafTrigger.startService(app, "7");

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            String service = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            int minute = minuteOfDay(alarm.getTriggerAtMs());
            if (service.equals(LogDropService.class.getName())) {
                assertEquals(5 * 60, minute);
            } else {
                assertEquals(FakePushService.class.getName(), service);
                assertTrue("17:00 +-30 min: " + minute, minute >= 16 * 60 + 30 && minute < 17 * 60 + 30);
            }
        }
        assertEquals("1", ReafTrigger.getShopListNotificationStatusAt17Oclock(app));
        assertEquals("0", ReafTrigger.getShopListNotificationStatusAt11Oclock(app));

        ReafTrigger.stopService(app, "7");
        assertEquals("0", ReafTrigger.getShopListNotificationStatusAt17Oclock(app));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }
}

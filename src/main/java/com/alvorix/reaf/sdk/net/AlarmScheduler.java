/*
 * Daily alarms that start one of the SDK's services at a given hour plus an offset in seconds;
 * the request code tells the alarms of one service apart.
 */
package com.alvorix.reaf.sdk.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public final class AlarmScheduler {

    private static PendingIntent pendingIntent(Context context, Class<? extends Service> service, int requestCode, int flag) {
        return PendingIntent.getService(context, requestCode, new Intent(context, service),
                flag | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context context, Class<? extends Service> service, int hour, int offsetSeconds, int requestCode) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.SECOND, offsetSeconds);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pendingIntent(context, service, requestCode, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancel(Context context, Class<? extends Service> service, int requestCode) {
        PendingIntent pending = pendingIntent(context, service, requestCode, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }

    public static boolean isScheduled(Context context, Class<? extends Service> service, int requestCode) {
        return pendingIntent(context, service, requestCode, PendingIntent.FLAG_NO_CREATE) != null;
    }
}

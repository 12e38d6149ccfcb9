/*
 * Turns an incoming message and beacon UUID into a status-bar notification and a broadcast, on
 * IntentService's worker thread. Tapping the notification opens RootActivityImpl with an intent of
 * type "notification"; the broadcast carries the same message and UUID under the action package
 * name plus ".ibeacon.recieve". The intent is then handed to GcmBroadcastReceiver to release its
 * wake lock.
 */
package jp.gartador.copro.beacon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.network.service.GcmBroadcastReceiver;

public class iBeaconIntentService extends IntentService {
    private NotificationManager notificationManager;
    private Notification notification;

    public iBeaconIntentService() {
        // The string only names the worker thread.
        super("GcmSleepIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry extras; getExtras returns null otherwise and the next line would
        // throw.
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        String uuid = extras.getString("UUID");

        Resources res = getResources();
        String title = res.getString(R.string.dialog_notification_title);
        String button = res.getString(R.string.dialog_button_close);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent whose extras are overwritten by the newest message.
        Intent dialogIntent =new Intent(getApplicationContext(),RootActivityImpl.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogIntent.setType("notification");
        dialogIntent.putExtra("title", title);
        dialogIntent.putExtra("button", button);
        dialogIntent.putExtra("message", message);

        //Pending Intentを作成
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, dialogIntent,PendingIntent.FLAG_UPDATE_CURRENT );

        String sender = res.getString( R.string.app_name);
        sender+=getString( R.string.from);
        // With app name "X", from-text "Y" and title "Z", the ticker reads "XYZ"; the
        // concatenation adds no spaces.
        String  tickerText= sender + getString( R.string.dialog_notification_title);
        Uri sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131558400");

        notification = new Notification.Builder(getApplicationContext())
                .setContentIntent(pendingIntent)
                .setSmallIcon( R.drawable.info_icon)
                .setTicker( tickerText)
                .setContentTitle(sender)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setSound(sound)
                .setOngoing(false)
                .build();
        // Pattern in milliseconds: start at once, vibrate 100, pause 300, vibrate 1000.
        notification.vibrate = new long[]{0, 100, 300, 1000};
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id R.string.app_name makes each new notification replace the previous one
        // instead of stacking.
        notificationManager.notify(R.string.app_name,notification);

        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("message",message);
        broadcastIntent.putExtra("UUID",uuid);
        broadcastIntent.setAction(getPackageName()+".ibeacon.recieve");
        sendBroadcast(broadcastIntent);

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}

/*
 * Converts a broadcast carrying message and UUID extras into a launch of
 * iBeaconAlertDialogActivity.
 */
package jp.gartador.copro.beacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iBeaconReciever extends BroadcastReceiver {

    public iBeaconReciever() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String uuid = intent.getStringExtra("UUID");

        // Show the received beacon message in the dialog activity
        Intent notificationIntent = new Intent(context, iBeaconAlertDialogActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context, which is not an
        // activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "notification" is the type the dialog activity's onNewIntent checks for.
        notificationIntent.setType("notification");
        notificationIntent.putExtra("message", message);
        // Lower-case "uuid" is the key the dialog activity's onCreate reads.
        notificationIntent.putExtra("uuid", uuid);
        context.startActivity(notificationIntent);
    }
}

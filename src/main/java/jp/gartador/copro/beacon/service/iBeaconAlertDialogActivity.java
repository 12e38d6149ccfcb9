/*
 * Shows a beacon message as a dialog that appears over the lock screen, with one button that opens
 * RootActivityImpl carrying the beacon UUID and one that closes this activity. onCreate reads the
 * extras iBeaconReciever puts in, lifts the keyguard and builds the dialog; onNewIntent shows
 * another dialog when a later intent of type "notification" arrives. The keyguard lock taken in
 * onCreate is released in onDestroy, so the two must stay paired.
 */
package jp.gartador.copro.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {
    String tag = "iBeaconAlertDialogActivity";
    boolean actionTaken = false;
    /**
     * Set in onCreate and used in onDestroy, which relies on onCreate having run first.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    public iBeaconAlertDialogActivity() {
        actionTaken = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window win = getWindow();
        // These window flags let the dialog show without the user unlocking the device first.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        String actionString = Context.KEYGUARD_SERVICE;
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(actionString);
        // The KeyguardLock keeps the keyguard disabled while this activity lives; onDestroy turns
        // it back on.
        keyguardLock =  keyguardManager.newKeyguardLock("PalletBiz");
        keyguardLock.disableKeyguard();

        // get message from intent
        Intent intent = getIntent();

        String message = intent.getStringExtra("message");
        // The key is lower-case "uuid" here, matching what iBeaconReciever puts in.
        final String uuid = intent.getStringExtra("uuid");

        new AlertDialog.Builder(iBeaconAlertDialogActivity.this)
                // set alert dialog title.
                .setTitle(getString(R.string.dialog_notification_title))
                .setMessage( message )
                .setIcon(R.drawable.info_icon)
                .setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        actionTaken = true;
                        // Forwards the UUID under the key "UUID" and starts RootActivityImpl with
                        // FLAG_ACTIVITY_NEW_TASK; unlike the close button, it does not call
                        // finish().
                        Intent i = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                        i.putExtra("UUID", uuid);
                        i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        actionTaken = true;
                        // Finishing the activity leads to onDestroy, which re-enables the
                        // keyguard.
                        finish();
                    }
                })
                .show()
                .setCancelable(false);         // can't be canceled by tapping outside.

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The intent's MIME type serves as a request tag: only "notification" shows a dialog, and
        // other intents only set the window flag.
        String requestId = intent.getType();

        Window win = getWindow();
        // Passing the same value as flag and mask turns on SHOW_WHEN_LOCKED and leaves the other
        // window flags unchanged.
        win.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if(requestId != null && requestId.equals("notification")){
            final String message = intent.getStringExtra("message");
            // Here the UUID is read under upper-case "UUID".
            final String uuid = intent.getStringExtra("UUID");

            new AlertDialog.Builder(iBeaconAlertDialogActivity.this)
                    // set alert dialog title.
                    .setTitle(getString(R.string.dialog_notification_title))
                    .setMessage( message )
                    .setIcon(R.drawable.info_icon)
                    .setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent i = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                            i.putExtra("UUID", uuid);
                            i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    })
                    .show()
                    .setCancelable(false);         // can't be canceled by tapping outside.

        }
    }

    @Override
    protected void onDestroy() {
        // Restores the keyguard disabled in onCreate.
        keyguardLock.reenableKeyguard();
        super.onDestroy();
    }
}

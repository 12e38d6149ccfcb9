package jp.gartador.copro.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.copro.fragment.ticket.TicketDetailFragment;
import jp.gartador.copro.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** A push message as the device delivers it: broadcast, wakeful service, alert job, notification, RootActivityImpl. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gcmMessageIsNotifiedAndOpensRootActivityWithTheNewsItNames() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra("apps_name", "Shop");
        push.putExtra("apps_id", "7");
        push.putExtra("message", "Sale today");
        push.putExtra("news_id", "12");
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();

        // not yet started by the user: the receiver hands the message to the sleep service
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmSleepIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmSleepIntentService.class, started).create().get().onHandleIntent(started);

        Notification notification = runAlertJob();
        assertEquals("Sale today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Sale today", dialog.getStringExtra("message"));

        // opening the notification
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(RootActivityImpl.class, open).create();
        assertEquals("12", AppPreferences.getInstance(app).getNewsId("7"));
        assertTrue(hasDialog("[Shop]  Sale today"));
    }

    @Test
    public void whileTheAppIsUpTheMessageGoesToGcmIntentServiceAndTheSameAlertJob() throws Exception {
        RootActivityImpl.callQueueDone = true;
        try {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            push.putExtra("apps_name", "Shop");
            push.putExtra("message", "Open now");
            app.sendBroadcast(push);
            ShadowLooper.idleMainLooper();
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(wakeLock.isHeld());
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
            // the wakeful start's wake lock is released once the alert job is scheduled
            assertFalse(wakeLock.isHeld());
        } finally {
            RootActivityImpl.callQueueDone = false;
        }
        assertEquals("Open now", runAlertJob().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void firebaseMessageSchedulesTheSameAlertJob() throws Exception {
        Bundle data = new Bundle();
        data.putString("apps_name", "Shop");
        data.putString("apps_id", "7");
        data.putString("message", "Coupon");
        data.putString("coupons_id", "3");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        Notification notification = runAlertJob();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification", open.getType());
        assertEquals("3", open.getStringExtra("coupons_id"));
    }

    @Test
    public void aTicketPushOpensItsTicket() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("ticket_flag", "1");
        StartSupport.signIn();
        RootActivityImpl.appConfig = null; // a new process: no app settings of another test's run
        RootActivityImpl activity = StartSupport.launch("ja");
        try {
            Bundle data = new Bundle();
            data.putString("apps_name", "Shop");
            data.putString("apps_id", StartSupport.APP_ID);
            data.putString("message", "A ticket for you");
            data.putString("tickets_id", "1"); // the member's ticket 201 (rewards-seed.json)
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage(data));

            // the user opens the notification and closes its notice
            StartSupport.controller.newIntent(shadowOf(runAlertJob().contentIntent).getSavedIntent());
            StartSupport.settle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartSupport.settle();

            TicketDetailFragment detail = (TicketDetailFragment) StartSupport.content(activity);
            assertEquals(1, detail.getArguments().getInt("TICKET_ID"));
        } finally {
            StartSupport.close();
            StartSupport.stop();
        }
    }

    /** Runs the job the services scheduled, as the job scheduler would, and returns its notification. */
    private Notification runAlertJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(AlertJobService.class.getName(), job.getService().getClassName());
        JobParameters params = JobParameters.class.getConstructor(IBinder.class, String.class, int.class,
                PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class,
                boolean.class, Uri[].class, String[].class, Network.class)
                .newInstance(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        AlertJobService service = Robolectric.buildService(AlertJobService.class).create().get();
        assertTrue(service.onStartJob(params));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static boolean hasDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }
}

package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.member.MemberJobsTest;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The beacon popup and ad (NewsDialogFragment) and the popup's notice to the server (BEACON_NOTICE_REQUEST). */
@RunWith(RobolectricTestRunner.class)
public class BeaconPopupTest {

    /** The phone plays the app's sounds (Robolectric's player knows no media unless told). */
    @Before
    public void playSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /** The seeded beacon met before the start was done, as RootActivityImpl.onBeaconRange keeps it. */
    private static void meetSeededBeaconBeforeTheStart() throws Exception {
        StartSupport.startServer();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setBeaconUuid(StartSupport.APP_ID, "00000000-0000-0000-0000-000000000001");
        prefs.setBeaconMajor(StartSupport.APP_ID, "1");
        prefs.setOpenPop(StartSupport.APP_ID, true);
    }

    @Test
    public void popupOfAKnownBeaconTellsTheServerAndCloses() throws Exception {
        // the start shows the popup of the beacon met before it
        meetSeededBeaconBeforeTheStart();
        RootActivityImpl activity = ContentSupport.launch();
        NewsDialogFragment popup = (NewsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("open_ad");

        assertTrue(popup.isAdded());
        assertEquals("[\"1\"]", ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID)
                .getJSONArray("beacon_notices").toString());
        firstButton(popup.getDialog().getWindow().getDecorView()).performClick();
        StartSupport.settle();
        assertFalse(popup.isAdded());
    }

    @Test
    public void adShownAtEveryStartSoundsAtTheFirstAndCloses() throws Exception {
        StartSupport.startServer().beaconAds().getJSONObject(0).put("always_display_flag", "1");
        RootActivityImpl activity = MemberJobsTest.launchFresh();
        // the first start ends with the registration
        StartSupport.open(activity, "move_registration");
        firstButton(StartSupport.content(activity).getView()).performClick();
        StartSupport.settle();

        NewsDialogFragment ad = (NewsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("open_ad");
        assertTrue(ad.isAdded());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(activity.alertSound).getState());
        firstButton(ad.getDialog().getWindow().getDecorView()).performClick();
        StartSupport.settle();
        assertFalse(ad.isAdded());
    }

    @Test
    public void popupStaysWithItsAdWhenTheActivityIsRecreated() throws Exception {
        meetSeededBeaconBeforeTheStart();
        ContentSupport.launch();
        RootActivityImpl activity = StartSupport.controller.recreate().get();
        StartSupport.settle();

        NewsDialogFragment popup = (NewsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("open_ad");
        assertTrue(popup.getDialog().isShowing());
        assertTrue(shows(popup.getDialog().getWindow().getDecorView(), "Welcome to Copro Cafe"));
        // the server was told of the popup once
        assertEquals("[\"1\"]", ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID)
                .getJSONArray("beacon_notices").toString());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static ImageButton firstButton(View view) {
        if (view instanceof ImageButton) return (ImageButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageButton found = firstButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

package jp.gartador.copro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.prefs.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start-up chain of RootActivityImpl against the local server. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void stop() {
        StartSupport.stop();
    }

    private static void assertHome(RootActivityImpl activity) {
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
        assertTrue(activity.findViewById(R.id.header).isShown());
        assertTrue(activity.navigationFragment.getView().isShown());
        assertTrue(activity.footerFragment.getView().isShown());
    }

    /** The app, now 3.8.5, started for the member whose app version the server recorded as {@code lastSeen}. */
    private static void launchUpdatedFrom(String lastSeen) throws Exception {
        StartSupport.startServer();
        jp.gartador.copro.server.MemberRoutes.params(StartSupport.server, StartSupport.MEMBER_ID).put("APP_VERSION", lastSeen);
        StartSupport.signIn();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.8.5";
        StartSupport.launch("ja");
    }

    private static int downloads(List<String> requests) {
        int count = 0;
        for (String path : requests) {
            if (path.startsWith("download/")) count++;
        }
        return count;
    }

    @Test
    public void firstRunChoosesLanguageFetchesTheDesignAndShowsHome() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();

        assertHome(activity);
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("ja", prefs.getLanguage(StartSupport.APP_ID));
        assertEquals(2, downloads(StartSupport.server.requests()));
        // the unpacked design: template/<lang>, template/common, common/common
        assertTrue(new File(prefs.getUrlTemplate() + "top_btn_coupon.png").isFile());
        assertTrue(new File(prefs.getUrlTemplateCommon() + "nav_bar_bg.png").isFile());
        assertTrue(new File(prefs.getUrlCommonCommon() + "common_line.png").isFile());
    }

    @Test
    public void touchOnTheHeadersMenuButtonAtHomeOpensTheDrawer() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        View menu = activity.navigationFragment.getView().findViewById(R.id.Button1);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        float x = at[0] + menu.getWidth() / 2f;
        float y = at[1] + menu.getHeight() / 2f;

        // the finger lands on the window, which hands it to the view on top at that point
        StartSupport.focus(activity);
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        StartSupport.settle();
        // the drawer slides in frame by frame, as drawing the window calls computeScroll
        for (int i = 0; i < 50 && !activity.drawerLayout.isDrawerOpen(Gravity.LEFT); i++) {
            activity.drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        // its rows show their design images (drawer_menu_<page>.png), which carry their words
        View row = ((ViewGroup) activity.connectionHelper.getChildAt(0)).getChildAt(0);
        assertTrue(row.getBackground().getCurrent() instanceof BitmapDrawable);
        // its last row (SETTING) shows whole: as tall as its image, within the drawer
        ViewGroup rows = activity.connectionHelper;
        View last = ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0);
        View drawer = activity.findViewById(R.id.left_drawer_linear);
        drawer.getLocationInWindow(at);
        int[] lastAt = new int[2];
        last.getLocationInWindow(lastAt);
        assertEquals(last.getBackground().getIntrinsicHeight(), last.getHeight());
        assertTrue(lastAt[1] + last.getHeight() <= at[1] + drawer.getHeight());
    }

    @Test
    public void secondRunDownloadsNothingAgain() throws Exception {
        StartSupport.startApp();
        StartSupport.close();
        int before = StartSupport.server.requests().size();

        RootActivityImpl activity = StartSupport.launch("ja");

        assertHome(activity);
        List<String> again = StartSupport.server.requests();
        again = again.subList(before, again.size());
        assertEquals(0, downloads(again));
        assertFalse(again.contains("api/language/get/" + StartSupport.APP_ID));
        assertTrue(again.contains("api/apps/id/" + StartSupport.APP_ID));
    }

    @Test
    public void serverErrorReplyShowsTheMaintenanceOverlay() throws Exception {
        StartSupport.startServer().app().put("maintenance_text", "Closed for maintenance");
        StartSupport.signIn();

        RootActivityImpl activity = StartSupport.launch("ja");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cution_frame).getVisibility());
        assertEquals("Closed for maintenance",
                ((TextView) activity.findViewById(R.id.cution_text)).getText().toString());
        assertFalse(StartSupport.content(activity) instanceof TopFragment);
    }

    @Test
    public void newerRequiredVersionShowsTheUpdateDialog() throws Exception {
        StartSupport.startServer().app().put("version", "2.0");
        StartSupport.signIn();

        RootActivityImpl activity = StartSupport.launch("ja");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_app_version_error),
                shadowOf(dialog).getMessage().toString());
        assertFalse(StartSupport.server.requests().contains("api/language/get/" + StartSupport.APP_ID));
    }

    @Test
    public void aMemberLastSeenOnAnOlderVersionGetsThePushFlagsPosted() throws Exception {
        // the app updated to 3.8.5 for a member the server last saw on 3.8
        launchUpdatedFrom("3.8");

        // the flags' post (news: true) marks the seeded unread news 2 read
        assertTrue(jp.gartador.copro.server.ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID)
                .getJSONArray("read_news").toString().contains("2"));
    }

    @Test
    public void launchWithoutANetworkShowsTheOfflineDialog() throws Exception {
        // the user opens the app with no network (no server is reachable)
        StartSupport.signIn();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // on a device the WebView that activity_root inflates allows CookieSyncManager.getInstance()
        // (WebView's constructor does so); Robolectric's WebView does not, so the host does it
        android.webkit.CookieSyncManager.createInstance(app);

        RootActivityImpl activity = StartSupport.launch("ja");

        // the start's first dialog (the failed settings download shows its own above it)
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.communication_can_not_performed),
                shadowOf(dialog).getMessage().toString());
        // its Close button ends the app, which stops it
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        StartSupport.close();
    }

    @Test
    public void aMalformedMemberReplyEndsTheStartWithNoSpinnerLeft() throws Exception {
        // the app, now 3.8.5, gets a member reply whose recorded app version it can't read
        launchUpdatedFrom("3.8b");

        // the start stops at that reply; its loading spinner does not stay up
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof android.app.ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void brokenZipIsFetchedAgainUntilItsMd5Matches() throws Exception {
        StartSupport.startServer().app().put("broken_zips", 2);
        StartSupport.signIn();

        RootActivityImpl activity = StartSupport.launch("ja");

        // common.zip twice cut short, then whole; template.zip once
        assertEquals(4, downloads(StartSupport.server.requests()));
        assertHome(activity);
    }
}

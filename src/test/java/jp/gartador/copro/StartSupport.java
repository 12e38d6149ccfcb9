package jp.gartador.copro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.server.LocalServer;
import jp.gartador.copro.server.ShopRoutes;

import com.twitter.server.TwitterServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start, for the launcher (Start) and tests: the local server, the
 * permissions the user allows, RootActivityImpl built and resumed, the language picked in the
 * app's own picker, and the background tasks of the start-up chain run until they are quiet.
 */
public final class StartSupport {

    /** The server the last startServer/startApp started. */
    public static LocalServer server;
    /** The Twitter stand-in the last startTwitter started. */
    public static TwitterServer twitter;
    /** The controller of the activity the last launch built. */
    public static ActivityController<RootActivityImpl> controller;

    private StartSupport() {
    }

    /** The seeded member of the local server (stubs/.../seed.json) and the app id of the config. */
    public static final String MEMBER_ID = "1";
    public static final String APP_ID = "1";

    /**
     * Starts the app to its home screen: a fresh server, the seeded member's id stored as
     * registration leaves it, the permissions, the app, Japanese picked in the language picker.
     */
    public static RootActivityImpl startApp() throws Exception {
        startServer();
        signIn();
        return launch("ja");
    }

    /** A signed app on a phone with a device id, as the touch stamp's SDK needs. */
    public static void signedPhone() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("308201a53082010ea003020102020451c7e4bb")};
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("352099001761481");
    }

    /**
     * Stores the seeded member's id and the INSTALL_END tag for the app, as a finished
     * registration leaves them (RootActivityImpl.onInstallFinished / saveInstallTag).
     */
    public static void signIn() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(context).setUserId(APP_ID, MEMBER_ID);
        // the per-app preferences "<APP_BASE.pref_key>_<appId>" of src/main/config/data.json
        context.getSharedPreferences("copro_" + APP_ID, Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_" + APP_ID, "INSTALL_END").commit();
    }

    /**
     * Ends a test's start (use in @After): stops the server and drops the app settings the run left
     * in RootActivityImpl's static store, which outlives the activity in the test JVM as in a
     * process, so a later test's start reads no settings of this one.
     */
    public static void stop() {
        LocalServer.stopRunning();
        RootActivityImpl.appSettingsStore = new AccountData();
    }

    /**
     * Drops the preferences singleton, which holds the preferences of the test's application it
     * was made with and outlives it in the test JVM, as a process does not: the next start reads
     * its own application's preferences.
     */
    public static void dropPreferences() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** (Re)starts the local server on 127.0.0.1:18080 with its seeded state. */
    public static LocalServer startServer() throws Exception {
        server = LocalServer.start(new File(System.getProperty("user.dir")), LocalServer.PORT);
        return server;
    }

    /** Starts the stand-in of Twitter's service and points the app's Twitter share at it (twitter.base_url). */
    public static TwitterServer startTwitter() {
        twitter = new TwitterServer();
        System.setProperty("twitter.base_url", twitter.baseUrl());
        return twitter;
    }

    /**
     * Launches RootActivityImpl as a user does (the start-up permissions allowed) and lets the
     * start-up chain run; when the app asks for a language, picks {@code language}.
     */
    public static RootActivityImpl launch(String language) throws InterruptedException {
        // a phone of the size the app's layouts are made for (720 x 1280, xhdpi)
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        grantPermissions();
        // the app settings' parser is static and writes what a setting turns on (point_flag ...) under the
        // app id of the activity it was made with: each launch makes its own, as a new process does; so is
        // the member's data (userInfo), which an earlier test's registration or take-over would leave
        RootActivityImpl.appConfig = null;
        RootActivityImpl.userInfo = null;
        controller = Robolectric.buildActivity(RootActivityImpl.class);
        RootActivityImpl activity = controller.setup().get();
        focus(activity);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.radio_group) != null) {
            pickLanguage(dialog, language);
            settle();
        }
        return activity;
    }

    /** Closes the app as the user leaves it: the last launched activity paused, stopped, destroyed. */
    public static void close() throws InterruptedException {
        controller.pause().stop().destroy();
        settle();
    }

    /** The permissions RootActivityImpl.onResume asks for, allowed. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Checks the radio button of {@code language} in the language picker and presses its button. */
    public static void pickLanguage(Dialog dialog, String language) {
        int id = language.equals("en") ? R.id.rd_btn_En : language.equals("zh_TW") ? R.id.rd_btn_china
                : language.equals("th") ? R.id.rd_btn_Th : language.equals("vi") ? R.id.rd_btn_Vn
                : language.equals("yo") ? R.id.rd_btn_yo : R.id.rd_btn_Ja;
        ((RadioButton) dialog.findViewById(id)).performClick();
        dialog.findViewById(R.id.btn_dialog_language).performClick();
    }

    /** Opens a screen as a fragment action does: activity.onLog(.., "move_xxx", ..). */
    public static void open(RootActivityImpl activity, String target) throws InterruptedException {
        focus(activity);
        activity.onLog("RootActivity", target, null);
        settle();
    }

    /**
     * Navigation hides the keyboard through the window's focused view (RootActivityImpl.hideKeyboard
     * needs one); Robolectric's activity reports none unless the host names it.
     */
    public static void focus(RootActivityImpl activity) {
        if (activity.getCurrentFocus() == null) {
            shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.root_layout));
        }
    }

    /** Taps the footer's tab {@code index} (0-4, the app settings' "footer" list), as the user does. */
    public static void tapTab(RootActivityImpl activity, int index) throws InterruptedException {
        List<View> tabs = new ArrayList<View>();
        collectTabs(activity.footerFragment.getView(), tabs);
        focus(activity);
        tabs.get(index).performClick();
        settle();
    }

    /** Taps the drawer's row that opens {@code target} (e.g. "HISTORY", "POINT"), as the user does. */
    public static void tapDrawer(RootActivityImpl activity, String target) throws InterruptedException {
        List<View> rows = new ArrayList<View>();
        collectTabs(activity.findViewById(R.id.left_drawer_linear), rows);
        for (View row : rows) {
            if (((NavigationButton) row).moveTarget.name().equals("MOVE_" + target)) {
                focus(activity);
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + target);
    }

    /** Taps the row of the settings screen (footer tab 4) titled {@code title}, as the user does. */
    public static void tapSettingsRow(RootActivityImpl activity, int title) throws InterruptedException {
        View row = settingsRow(content(activity).getView(), activity.getString(title));
        if (row == null) throw new AssertionError("no settings row " + activity.getString(title));
        focus(activity);
        row.performClick();
        settle();
    }

    private static View settingsRow(View view, String title) {
        if (view instanceof TableRow && view.hasOnClickListeners()) {
            for (int i = 0; i < ((TableRow) view).getChildCount(); i++) {
                View child = ((TableRow) view).getChildAt(i);
                if (child instanceof TextView && ((TextView) child).getText().toString().equals(title)) return view;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = settingsRow(((ViewGroup) view).getChildAt(i), title);
            if (row != null) return row;
        }
        return null;
    }

    /**
     * Opens another app of the directory as its row's button does (load_app_omise) and, when the
     * app asks for a language, picks Japanese; the seeded member has joined it unless {@code joined}
     * is false.
     */
    public static void switchApp(RootActivityImpl activity, String appId, boolean joined) throws InterruptedException {
        if (joined) AppPreferences.getInstance(activity).setUserId(appId, MEMBER_ID);
        android.os.Bundle shop = new android.os.Bundle();
        shop.putInt("SHOP_ID", Integer.parseInt(appId));
        activity.onMessage("ShopOmiseAdapter", "load_app_omise", shop);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.radio_group) != null) {
            pickLanguage(dialog, "ja");
            settle();
        }
    }

    /**
     * The local server of directory app {@code appId}, which serves that app's requests once
     * switchApp opened it (stubs' ShopRoutes gives each app of the directory a server of its own).
     */
    @SuppressWarnings("unchecked")
    public static LocalServer appServer(String appId) throws Exception {
        java.lang.reflect.Field apps = ShopRoutes.class.getDeclaredField("APPS");
        apps.setAccessible(true);
        return ((Map<LocalServer, Map<String, LocalServer>>) apps.get(null)).get(server).get(appId);
    }

    private static void collectTabs(View view, List<View> tabs) {
        if (view instanceof NavigationButton) {
            tabs.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTabs(((ViewGroup) view).getChildAt(i), tabs);
            }
        }
    }

    /** The fragment in R.id.container, or null. */
    public static Fragment content(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Lets the start-up chain's background tasks and the main looper run until they are quiet. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
    }
}

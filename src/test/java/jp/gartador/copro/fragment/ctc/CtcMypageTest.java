package jp.gartador.copro.fragment.ctc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.ServiceRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The delivery-member page from the start, against the local server's Digest-guarded member API. */
@RunWith(RobolectricTestRunner.class)
public class CtcMypageTest {

    /** The runtime's user agent, which a device's VM sets and CtcManager extends with the device id. */
    @Before
    public void setUp() {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
    }

    @After
    public void tearDown() throws Exception {
        StartSupport.close();
        // the favourites a start loads stay in RootActivityImpl's static list
        RootActivityImpl.favoriteResponse.clear();
    }

    /** The app started and the delivery app (108 of the directory) opened. */
    static RootActivityImpl startDelivery() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.switchApp(activity, "108", true);
        return activity;
    }

    /** Opens the my page by the drawer's row (MYPAGE) and logs in there. */
    static CtcMypageFragment login(RootActivityImpl activity, String id, String password) throws Exception {
        StartSupport.tapDrawer(activity, "MYPAGE");
        CtcMypageFragment page = (CtcMypageFragment) StartSupport.content(activity);
        List<View> views = new ArrayList<View>();
        collect(page.getView(), views);
        List<EditText> inputs = new ArrayList<EditText>();
        for (View view : views) {
            if (view instanceof EditText) inputs.add((EditText) view);
        }
        inputs.get(0).setText(id);
        inputs.get(1).setText(password);
        // the login button follows the password box
        for (int i = views.indexOf(inputs.get(1)); i < views.size(); i++) {
            if (views.get(i) instanceof Button) {
                views.get(i).performClick();
                break;
            }
        }
        StartSupport.settle();
        return page;
    }

    /** The views under {@code view}, in layout order. */
    static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static boolean shows(View root, String text) {
        List<View> views = new ArrayList<View>();
        collect(root, views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        }
        return false;
    }

    private static SharedPreferences prefs(RootActivityImpl activity) {
        return activity.getSharedPreferences("copro_" + StartSupport.APP_ID, Context.MODE_PRIVATE);
    }

    @Test
    public void loginThenMypage() throws Exception {
        RootActivityImpl activity = startDelivery();
        login(activity, "coop01", "deli-pass");
        // the server knows the member logged in for this app user; the app keeps the member's
        // Digest credentials encrypted
        assertNotNull(ServiceRoutes.of(StartSupport.server).ctcLogin("0000001"));
        String storedId = prefs(activity).getString("CTC_ID", "");
        assertFalse(storedId.isEmpty() || storedId.equals("2345678"));
        assertEquals("2345678", CryptoHelper.decrypt(activity, storedId));
        assertEquals("a9f3c2e1", CryptoHelper.decrypt(activity, prefs(activity).getString("CTC_PASS", "")));

        // the my page again: the device is registered with the stored member, then the amounts show
        StartSupport.tapTab(activity, 0);
        StartSupport.tapDrawer(activity, "MYPAGE");
        View mypage = StartSupport.content(activity).getView();
        assertTrue(shows(mypage, "生協 花子"));
        assertTrue(shows(mypage, "820"));
        assertTrue(shows(mypage, "3,480"));

        // the store and delivery histories: one line a month, from the server's totals
        String month1 = (monthBack(1) + 1) + "月";
        View use = StartSupport.content(activity).getView().findViewWithTag("Use");
        use.performClick();
        StartSupport.settle();
        CtcHistoryDialog store = (CtcHistoryDialog) activity.getSupportFragmentManager().findFragmentByTag("CTCUse");
        View lines = store.getDialog().findViewById(R.id.ctc_detail_dialog_frame);
        assertEquals(month1, label(lines, "10020"));
        assertEquals("5" + activity.getString(R.string.ctc_mypage_info_use_unit), label(lines, "10000"));
        assertEquals("12,340" + activity.getString(R.string.ctc_mypage_info_amount_unit), label(lines, "10014"));
        store.dismiss();
        StartSupport.settle();
        StartSupport.content(activity).getView().findViewWithTag("Delivery").performClick();
        StartSupport.settle();
        CtcHistoryDialog delivery = (CtcHistoryDialog) activity.getSupportFragmentManager().findFragmentByTag("CTCDelivery");
        lines = delivery.getDialog().findViewById(R.id.ctc_detail_dialog_frame);
        assertEquals(month1, label(lines, "20020"));
        assertEquals((monthBack(6) + 1) + "月", label(lines, "20025"));
        assertEquals("20,480" + activity.getString(R.string.ctc_mypage_info_amount_unit), label(lines, "20010"));
    }

    private static int monthBack(int months) {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -months);
        return month.get(Calendar.MONTH);
    }

    private static String label(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void wrongPasswordOrRefusedDigest() throws Exception {
        RootActivityImpl activity = startDelivery();
        CtcMypageFragment page = login(activity, "coop01", "wrong");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ctc_mypage_dialog_error404), String.valueOf(shadowOf(dialog).getMessage()));
        assertNull(ServiceRoutes.of(StartSupport.server).ctcLogin("0000001"));
        assertEquals("", prefs(activity).getString("CTC_ID", ""));
        dialog.dismiss();

        // the login text's link (as LinkTouchMovementMethod hands it over) shows where the code is
        page.onUrlClick(null, Uri.parse("OpenDialog"));
        StartSupport.settle();
        CtcMypageDialog help = (CtcMypageDialog) activity.getSupportFragmentManager().findFragmentByTag("CTCDetail");
        assertTrue(help.getDialog().isShowing());
        help.closeButton.performClick();
        StartSupport.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CTCDetail"));

        // stored credentials the server does not know: the Digest answer is refused
        prefs(activity).edit().putString("CTC_ID", CryptoHelper.encrypt(activity, "9999999"))
                .putString("CTC_PASS", CryptoHelper.encrypt(activity, "nokey")).commit();
        StartSupport.tapTab(activity, 0);
        StartSupport.tapDrawer(activity, "MYPAGE");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ctc_mypage_dialog_error_others), String.valueOf(shadowOf(dialog).getMessage()));
        // closing the message drops the refused credentials
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
        assertEquals("", prefs(activity).getString("CTC_ID", ""));
    }

    private static boolean spinnerShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** A log-in without the phone-state permission sends nothing and leaves no spinner up. */
    @Test
    public void loginWithoutPhoneStatePermissionLeavesNoSpinner() throws Exception {
        RootActivityImpl activity = startDelivery();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        login(activity, "coop01", "deli-pass");
        assertFalse(spinnerShowing());
        assertNull(ServiceRoutes.of(StartSupport.server).ctcLogin("0000001"));
    }

    /** The server's address in the config the app is built with (src/main/config/data.json). */
    private static String baseUrl() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/config/data.json")),
                StandardCharsets.UTF_8)).getJSONObject("API").getString("base_url");
    }

    /** The co-op top image: a visitor picks the area on the map, a member goes to the own co-op's page. */
    @Test
    public void coopPageByArea() throws Exception {
        StartSupport.startServer();
        String base = baseUrl();
        JSONArray areas = new JSONArray()
                .put(new JSONObject().put("code", "0").put("url", base + "pages/coop.html"))
                .put(new JSONObject().put("code", "210").put("url", base + "pages/coop_saitama.html"))
                .put(new JSONObject().put("code", "302").put("url", base + "pages/coop_tokyo.html"));
        StartSupport.server.app().getJSONArray("top_images").put(new JSONObject().put("image_id", 13)
                .put("content", "Coop").put("target", "生協").put("target_url", areas.toString()).put("sort_order", "3"));
        StartSupport.signIn();
        RootActivityImpl activity = StartSupport.launch("ja");

        activity.onLog("SlideImageAdapter", "move_top_image", "13");
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof CtcLinkPageFragment);
        StartSupport.content(activity).getView().findViewWithTag("210").performClick();
        StartSupport.settle();
        assertEquals(base + "pages/coop_saitama.html", StartSupport.content(activity).getArguments().getString("MOVE_URL"));

        // a member (the credentials a login leaves): the server names the member's co-op (302)
        prefs(activity).edit().putString("CTC_ID", CryptoHelper.encrypt(activity, "2345678"))
                .putString("CTC_PASS", CryptoHelper.encrypt(activity, "a9f3c2e1")).commit();
        activity.onLog("SlideImageAdapter", "move_top_image", "13");
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof WebFragment);
        assertEquals(base + "pages/coop_tokyo.html", StartSupport.content(activity).getArguments().getString("MOVE_URL"));
    }

    /** The flyer row with two favourite co-op shops that publish flyers: the list, then one shop's flyer. */
    @Test
    public void favouriteShopsFlyers() throws Exception {
        StartSupport.startServer();
        ServiceRoutes service = ServiceRoutes.of(StartSupport.server);
        String base = baseUrl();
        // the member favours both shops (the seed's shops carry their flyers' addresses)
        ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID).put("favorites", new JSONArray().put(1).put(2));
        StartSupport.signIn();
        RootActivityImpl activity = StartSupport.launch("ja");
        StartSupport.switchApp(activity, "108", true);

        StartSupport.tapDrawer(activity, "AD");
        ListView list = null;
        List<View> views = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), views);
        for (View view : views) {
            if (view instanceof ListView) list = (ListView) view;
        }
        assertEquals(2, list.getAdapter().getCount());
        // newest favourite first
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(service.shop(2).getString("shop_name"), ((TextView) first.findViewById(R.id.ctc_shop_name)).getText().toString());
        first.findViewById(R.id.ctc_shop_button).performClick();
        StartSupport.settle();
        assertEquals(base + "pages/flyer_2.html", StartSupport.content(activity).getArguments().getString("MOVE_URL"));
    }

    /** The tutorial open when the activity is re-created: the app starts again to its home screen. */
    @Test
    public void tutorialRecreated() throws Exception {
        RootActivityImpl activity = startDelivery();
        StartSupport.open(activity, "move_mypage");
        assertTrue(StartSupport.content(activity) instanceof CtcTutorialFragment);
        activity = StartSupport.controller.recreate().get();
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }
}

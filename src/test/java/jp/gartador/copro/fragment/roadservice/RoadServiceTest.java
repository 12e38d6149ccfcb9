package jp.gartador.copro.fragment.roadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.server.ServiceRoutes;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Road-service jobs from the start: the call request from the map, the member login, cards, menu and pages. */
@RunWith(RobolectricTestRunner.class)
public class RoadServiceTest {

    @After
    public void tearDown() throws Exception {
        StartSupport.close();
        // the stored road-service members must not reach other tests
        StartSupport.dropPreferences();
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the {@code n}th image (from 0) that listens to clicks on the screen shown. */
    private static void clickImage(RootActivityImpl activity, int n) throws Exception {
        List<View> views = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), views);
        for (View view : views) {
            if (view instanceof ImageView && view.hasOnClickListeners() && n-- == 0) {
                view.performClick();
                break;
            }
        }
        StartSupport.settle();
    }

    /** The app started and the road-service app (109 of the directory) opened. */
    private static RootActivityImpl startRoadService() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.switchApp(activity, "109", true);
        return activity;
    }

    @Test
    public void callRequest() throws Exception {
        RootActivityImpl activity = startRoadService();
        // the phone knows where it is: the map shows there and the user taps the spot beside it
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        shadowOf(locations).simulateLocation(here);
        StartSupport.tapDrawer(activity, "M1M");
        clickImage(activity, 0); // breakdown
        RoadServiceMapFragment map = (RoadServiceMapFragment) StartSupport.content(activity);
        assertEquals(View.VISIBLE, map.mapView.getVisibility());
        long now = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                map.mapView.getWidth() / 2f + 100, map.mapView.getHeight() / 2f, 0));
        assertEquals(35.6812, map.latitude, 1e-9);
        assertTrue(map.longitude > 139.7671);
        map.addressInput.setText("東京都千代田区1-1");
        clickImage(activity, 0); // next
        RoadServiceInputFragment input = (RoadServiceInputFragment) StartSupport.content(activity);
        input.telInput.setText("09012345678");
        clickImage(activity, 1); // call: the request goes to the road service, then the call
        List<String> requests = ServiceRoutes.of(StartSupport.server).roadServiceRequests();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains("■依頼内容： 故障"));
        assertTrue(requests.get(0).contains("東京都千代田区1-1"));
        assertTrue(requests.get(0).contains("■連絡先：09012345678"));
        assertTrue(requests.get(0).contains("maps?q=35.6812," + map.longitude));
    }

    /** Types the member code and name into the login screen shown and presses its send button. */
    private static void login(RootActivityImpl activity, String memberCd, String name) throws Exception {
        List<View> views = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), views);
        List<EditText> inputs = new ArrayList<EditText>();
        for (View view : views) {
            if (view instanceof EditText) inputs.add((EditText) view);
        }
        inputs.get(0).setText(memberCd);
        inputs.get(1).setText(name);
        for (int i = views.indexOf(inputs.get(1)); i < views.size(); i++) {
            if (views.get(i) instanceof ImageView && views.get(i).hasOnClickListeners()) {
                views.get(i).performClick();
                break;
            }
        }
        StartSupport.settle();
    }

    private static List<String> texts(View root) {
        List<View> views = new ArrayList<View>();
        collect(root, views);
        List<String> texts = new ArrayList<String>();
        for (View view : views) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void memberLoginCardsAndMenu() throws Exception {
        RootActivityImpl activity = startRoadService();
        StartSupport.tapDrawer(activity, "M2M");
        AppPreferences prefs = AppPreferences.getInstance(activity);

        // the screen's own check: both boxes are needed
        login(activity, "09011112222", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_not_input_zuttoride), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.dismiss();

        // a name the road service does not know for this member code is refused
        login(activity, "09011112222", "山田 花子");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_not_info_member_zuttoride), String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals("", prefs.getArrayUser());
        dialog.dismiss();

        // the member's code and name: the token is kept under the code, the cards are listed by expiry
        login(activity, "09011112222", "山田 太郎");
        assertEquals("09011112222", prefs.getArrayUser());
        JSONObject member = ServiceRoutes.of(StartSupport.server).roadServiceMember(prefs.getZuttorideToken("09011112222"));
        assertEquals("山田 太郎", member.getString("name"));
        ListMemberCardFragment list = (ListMemberCardFragment) StartSupport.content(activity);
        assertEquals(2, list.memberPager.getAdapter().getCount());
        List<String> first = texts(list.memberPager.getChildAt(0));
        assertTrue(first.contains("品川 300 あ 12-34"));
        assertTrue(first.contains("2030/09/30"));
        assertTrue(texts(list.memberPager).contains("練馬 580 か 56-78"));

        // the card menu (nothing in the app opens it: opened as RootActivityImpl's navigation does)
        // opens the member's contract page in the road-service browser, with its HTTP auth
        Bundle menu = new Bundle();
        JSONObject card = member.getJSONArray("cards").getJSONObject(0);
        menu.putString("ZUTTORIDE_MEMBER", "09011112222");
        menu.putString("EDIT_URL", card.getString("edit_url"));
        menu.putString("BENEFIT_URL", card.getString("benefit_url"));
        activity.onLog("ListMemberCardFragment", "move_member_car_menu", menu);
        StartSupport.settle();
        FrameLayout popBox = (FrameLayout) ((ViewGroup) activity.memberCarMenuFragment.getDialog()
                .findViewById(R.id.member_card_menu_frame)).getChildAt(1);
        popBox.getChildAt(0).performClick(); // contract status
        StartSupport.settle();
        WebView web = StartSupport.content(activity).getView().findViewById(R.id.webView1);
        assertEquals(card.getString("edit_url"), shadowOf(web).getLastLoadedUrl());
        final String[] given = new String[2];
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        }, "127.0.0.1", "zuttoride");
        HttpsURLConnection page = (HttpsURLConnection) new URL(card.getString("edit_url")).openConnection();
        assertEquals(401, page.getResponseCode());
        page = (HttpsURLConnection) new URL(card.getString("edit_url")).openConnection();
        page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (given[0] + ":" + given[1]).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("品川 300 あ 12-34"));

        // the menu's delete: the member and token are dropped and, no card left, the login shows again
        activity.onBackPressed();
        StartSupport.settle();
        activity.onLog("ListMemberCardFragment", "move_member_car_menu", menu);
        StartSupport.settle();
        popBox = (FrameLayout) ((ViewGroup) activity.memberCarMenuFragment.getDialog()
                .findViewById(R.id.member_card_menu_frame)).getChildAt(1);
        popBox.getChildAt(2).performClick();
        StartSupport.settle();
        assertEquals("", prefs.getArrayUser());
        assertEquals("", prefs.getZuttorideToken("09011112222"));
        assertTrue(StartSupport.content(activity) instanceof MemberLoginFragment);
    }

    @Test
    public void aCardShownAgainByM2MIsDeleted() throws Exception {
        RootActivityImpl activity = startRoadService();
        StartSupport.tapDrawer(activity, "M2M");
        login(activity, "09011112222", "山田 太郎");

        // the cards asked for again by the M2M row while they show, then the shown card's delete, confirmed
        StartSupport.tapDrawer(activity, "M2M");
        ListMemberCardFragment list = (ListMemberCardFragment) StartSupport.content(activity);
        list.memberPager.getChildAt(list.memberPager.getCurrentItem()).findViewById(R.id.member_car_other).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartSupport.settle();

        AppPreferences prefs = AppPreferences.getInstance(activity);
        assertEquals("", prefs.getArrayUser());
        assertEquals("", prefs.getZuttorideToken("09011112222"));
        assertTrue(StartSupport.content(activity) instanceof MemberLoginFragment);
    }

    @Test
    public void aCardsUpdateButtonOpensItsRenewalPage() throws Exception {
        RootActivityImpl activity = startRoadService();
        StartSupport.tapDrawer(activity, "M2M");
        login(activity, "09011112222", "山田 太郎");
        JSONObject member = ServiceRoutes.of(StartSupport.server)
                .roadServiceMember(AppPreferences.getInstance(activity).getZuttorideToken("09011112222"));
        // the first page is the card expiring first, the only one with a renewal page
        ListMemberCardFragment list = (ListMemberCardFragment) StartSupport.content(activity);
        list.memberPager.getChildAt(0).findViewById(R.id.member_car_update).performClick();
        StartSupport.settle();
        WebView web = StartSupport.content(activity).getView().findViewById(R.id.webView1);
        assertEquals(member.getJSONArray("cards").getJSONObject(1).getString("renewal_url"), shadowOf(web).getLastLoadedUrl());
    }

    /** The cards the list shows: the numbers of its pages' cars, sorted. */
    private static List<String> cars(RootActivityImpl activity) {
        List<String> cars = new ArrayList<String>();
        for (String text : texts(((ListMemberCardFragment) StartSupport.content(activity)).memberPager)) {
            if (text.matches(".+ \\d{3} . \\d{2}-\\d{2}")) cars.add(text);
        }
        Collections.sort(cars);
        return cars;
    }

    @Test
    public void twoMembersCardsAreListedTogetherAndOnesDeleteKeepsTheOthers() throws Exception {
        RootActivityImpl activity = startRoadService();
        StartSupport.tapDrawer(activity, "M2M");
        login(activity, "09011112222", "山田 太郎");
        // the list's add button, a second member's login: both members' cards show, also asked again by M2M
        StartSupport.content(activity).getView().findViewById(R.id.btn_add_car).performClick();
        StartSupport.settle();
        login(activity, "09055556666", "鈴木 花子");
        List<String> all = Arrays.asList("品川 300 あ 12-34", "多摩 500 さ 90-12", "練馬 580 か 56-78");
        assertEquals(all, cars(activity));
        StartSupport.tapDrawer(activity, "M2M");
        assertEquals(all, cars(activity));

        // the second member's card (the latest expiry, the last page) deleted: the first member's two stay,
        // and when the second member logs in again its card shows once
        ListMemberCardFragment list = (ListMemberCardFragment) StartSupport.content(activity);
        list.memberPager.setCurrentItem(2);
        list.memberPager.getChildAt(0).findViewById(R.id.member_car_other).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartSupport.settle();
        assertEquals("09011112222", AppPreferences.getInstance(activity).getArrayUser());
        assertEquals(Arrays.asList("品川 300 あ 12-34", "練馬 580 か 56-78"), cars(activity));
        StartSupport.content(activity).getView().findViewById(R.id.btn_add_car).performClick();
        StartSupport.settle();
        login(activity, "09055556666", "鈴木 花子");
        assertEquals(all, cars(activity));
    }
}

package jp.gartador.copro.fragment.futurepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.fragment.registration.RegistrationFragment2;
import jp.gartador.copro.member.MemberJobsTest;
import jp.gartador.copro.server.MemberRoutes;
import jp.gartador.copro.server.ServiceRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The prepaid card's jobs from the start, against the local server's card API. */
@RunWith(RobolectricTestRunner.class)
public class FuturePayTest {

    static final String CARD = "6000100020003000";

    @After
    public void tearDown() throws Exception {
        StartSupport.close();
    }

    /**
     * The app started and app 104 opened from the directory, whose footer's STAMP tab (2) is the
     * prepaid card; the member has given a birthday, which the card asks for first.
     */
    private static RootActivityImpl start() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        MemberRoutes.params(StartSupport.server, StartSupport.MEMBER_ID).put("USER_BIRTHDAY", "1990/5/12");
        StartSupport.switchApp(activity, "104", true);
        return activity;
    }

    /** Enters the card and PIN on the card-user screen (reached from the prepaid top) and sends them. */
    private static void enterCard(RootActivityImpl activity, String card, String pin) throws Exception {
        StartSupport.tapTab(activity, 2);
        StartSupport.content(activity).getView().findViewById(R.id.userButton).performClick();
        StartSupport.settle();
        FuturePayRegistFragment regist = (FuturePayRegistFragment) StartSupport.content(activity);
        regist.cardNumberBox.getEditBox().setText(card);
        regist.pinBox.getEditBox().setText(pin);
        regist.registerButton.performClick();
        StartSupport.settle();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void registerActivateAndSeeBalance() throws Exception {
        RootActivityImpl activity = start();
        ServiceRoutes routes = ServiceRoutes.of(StartSupport.server);
        enterCard(activity, CARD, "4321");
        // the card number is checked with the card API, then stored with the member
        assertEquals(CARD, RootActivityImpl.userInfo.getFuturePayCardNumber());

        // the app offers the activation on the prepaid top, which shows only while no card is stored:
        // opened as its button does
        StartSupport.open(activity, "move_futurepay_regist");
        ((FuturePayRegistFragment) StartSupport.content(activity)).registerButton.performClick();
        StartSupport.settle();
        JSONObject card = routes.card(CARD);
        assertEquals(StartSupport.MEMBER_ID, card.getString("users_id"));
        assertTrue(card.getBoolean("activated"));

        // the detail screen (the tab, once a card is stored) shows basic + bonus + coupon and the points
        StartSupport.tapTab(activity, 2);
        FuturepayDetailFragment detail = (FuturepayDetailFragment) StartSupport.content(activity);
        assertEquals("1,500", detail.moneyText.getText().toString());
        assertEquals("150", detail.pointText.getText().toString());
        detail.moneyButton.performClick();
        StartSupport.settle();
        assertTrue(hasText(dialogView(activity, "futurepay"), "1,500"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("futurepay")).dismiss();

        // a charge at a shop shows after pulling to refresh
        routes.charge(CARD, 2000);
        detail.onRefresh();
        StartSupport.settle();
        assertEquals("3,500", detail.moneyText.getText().toString());
    }

    @Test
    public void aMemberJoinedByTheWelcomeGivesTheProfileThenStoresACardAndSeesTheBalance() throws Exception {
        StartSupport.startServer();
        RootActivityImpl activity = MemberJobsTest.launchFresh();
        StartSupport.switchApp(activity, "104", false);
        MemberJobsTest.joinByWelcome(activity);
        // the prepaid tab first asks for the profile the card needs: a name and a birthday
        StartSupport.tapTab(activity, 2);
        RegistrationFragment2 profile = (RegistrationFragment2) StartSupport.content(activity);
        EditText name = MemberJobsTest.find(profile.getView(), EditText.class, 0);
        assertTrue(name.isShown());
        name.setText("Tom & Jerry 太郎");
        MemberJobsTest.pickBirthday(profile.birthBox, 1990, 4, 12);
        MemberJobsTest.find(profile.getView(), ImageButton.class, 0).performClick();
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof FuturePayTopFragment);
        // the name reaches the server as given, "&", space and Japanese included
        assertEquals("Tom & Jerry 太郎", MemberRoutes.params(StartSupport.appServer("104"),
                RootActivityImpl.userInfo.getUserId()).getString("name"));
        enterCard(activity, CARD, "4321");
        // activated from the prepaid top (opened as its button does): the card is linked to the member of app 104
        StartSupport.open(activity, "move_futurepay_regist");
        ((FuturePayRegistFragment) StartSupport.content(activity)).registerButton.performClick();
        StartSupport.settle();
        JSONObject card = ServiceRoutes.of(StartSupport.server).card(CARD);
        assertEquals(RootActivityImpl.userInfo.getUserId(), card.getString("users_id"));
        assertTrue(card.getBoolean("activated"));
        StartSupport.tapTab(activity, 2);
        assertEquals("1,500", ((FuturepayDetailFragment) StartSupport.content(activity)).moneyText.getText().toString());
    }

    @Test
    public void history() throws Exception {
        RootActivityImpl activity = start();
        enterCard(activity, CARD, "4321");
        StartSupport.tapTab(activity, 2);
        ((FuturepayDetailFragment) StartSupport.content(activity)).historyButton.performClick();
        StartSupport.settle();
        FuturePayHistoryFragment history = (FuturePayHistoryFragment) StartSupport.content(activity);
        // two deals on two days: a date row before each
        assertEquals(4, history.historyList.getAdapter().getCount());
        ServiceRoutes.of(StartSupport.server).charge(CARD, 500);
        history.onRefresh();
        StartSupport.settle();
        assertEquals(6, history.historyList.getAdapter().getCount());
    }

    @Test
    public void historyDateRowsShowTheDayWithSlashes() throws Exception {
        RootActivityImpl activity = start();
        enterCard(activity, CARD, "4321");
        StartSupport.tapTab(activity, 2);
        ((FuturepayDetailFragment) StartSupport.content(activity)).historyButton.performClick();
        StartSupport.settle();
        ListView list = ((FuturePayHistoryFragment) StartSupport.content(activity)).historyList;
        // newest first: the first row is the date of the deal of 2026-12-05
        assertTrue(hasText(list.getAdapter().getView(0, null, list), "2026/12/05"));
    }

    @Test
    public void barcode() throws Exception {
        RootActivityImpl activity = start();
        enterCard(activity, CARD, "4321");
        StartSupport.tapTab(activity, 2);
        ViewGroup rows = StartSupport.content(activity).getView().findViewById(R.id.fragment_futurepay_detail);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof FrameLayout && rows.getChildAt(i).hasOnClickListeners()) {
                rows.getChildAt(i).performClick();
            }
        }
        StartSupport.settle();
        assertTrue(hasText(dialogView(activity, "Tag"), CARD));
    }

    private static View dialogView(RootActivityImpl activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void wrongPinCardOrNoCardIsRefused() throws Exception {
        RootActivityImpl activity = start();
        String refused = activity.getString(R.string.future_pay_regist_user_error);
        enterCard(activity, CARD, "1111");
        assertEquals(refused, alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        enterCard(activity, "6000999999999999", "4321");
        assertEquals(refused, alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // activating with no card stored with the member (the prepaid top's button): the server links none
        StartSupport.tapTab(activity, 2);
        StartSupport.content(activity).getView().findViewById(R.id.registButton).performClick();
        StartSupport.settle();
        ((FuturePayRegistFragment) StartSupport.content(activity)).registerButton.performClick();
        StartSupport.settle();
        assertEquals(activity.getString(R.string.future_pay_regist_server_error), alertMessage());
        assertFalse(ServiceRoutes.of(StartSupport.server).card(CARD).getBoolean("activated"));
    }
}

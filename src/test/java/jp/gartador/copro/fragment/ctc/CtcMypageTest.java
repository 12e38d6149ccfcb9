package jp.gartador.copro.fragment.ctc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.method.CryptoHelper;
import jp.gartador.copro.server.ServiceRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
    }

    /** The focused view a phone's window has (Robolectric's activity reports none until set). */
    static void focus(RootActivityImpl activity) {
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.container));
    }

    /** Opens the tutorial (move_mypage), pages to its last page, the login, and logs in there. */
    static CtcMypageFragment login(RootActivityImpl activity, String id, String password) throws Exception {
        focus(activity);
        StartSupport.open(activity, "move_mypage");
        ViewPager pager = StartSupport.content(activity).getView().findViewById(1000);
        pager.setCurrentItem(2);
        StartSupport.settle();
        CtcMypageFragment page = (CtcMypageFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:1000:2");
        List<View> views = new ArrayList<View>();
        collect(page.getView(), views);
        List<EditText> inputs = new ArrayList<EditText>();
        for (View view : views) {
            if (view instanceof EditText) inputs.add((EditText) view);
        }
        inputs.get(0).setText(id);
        inputs.get(1).setText(password);
        focus(activity);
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
        RootActivityImpl activity = StartSupport.startApp();
        login(activity, "coop01", "deli-pass");
        // the server knows the member logged in for this app user; the app keeps the member's
        // Digest credentials encrypted
        assertNotNull(ServiceRoutes.of(StartSupport.server).ctcLogin("0000001"));
        String storedId = prefs(activity).getString("CTC_ID", "");
        assertFalse(storedId.isEmpty() || storedId.equals("2345678"));
        assertEquals("2345678", CryptoHelper.decrypt(activity, storedId));
        assertEquals("a9f3c2e1", CryptoHelper.decrypt(activity, prefs(activity).getString("CTC_PASS", "")));

        // the my-page tab: the device is registered with the stored member, then the amounts show
        focus(activity);
        NavigationButton tab = new NavigationButton(activity);
        tab.moveTarget = NavigationButton.MoveTarget.MOVE_MYPAGE;
        activity.onEvent("", tab);
        StartSupport.settle();
        View mypage = StartSupport.content(activity).getView();
        assertTrue(shows(mypage, "生協 花子"));
        assertTrue(shows(mypage, "820"));
        assertTrue(shows(mypage, "3,480"));
    }

    @Test
    public void wrongPasswordOrRefusedDigest() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        login(activity, "coop01", "wrong");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ctc_mypage_dialog_error404), String.valueOf(shadowOf(dialog).getMessage()));
        assertNull(ServiceRoutes.of(StartSupport.server).ctcLogin("0000001"));
        assertEquals("", prefs(activity).getString("CTC_ID", ""));
        dialog.dismiss();

        // stored credentials the server does not know: the Digest answer is refused
        prefs(activity).edit().putString("CTC_ID", CryptoHelper.encrypt(activity, "9999999"))
                .putString("CTC_PASS", CryptoHelper.encrypt(activity, "nokey")).commit();
        focus(activity);
        NavigationButton tab = new NavigationButton(activity);
        tab.moveTarget = NavigationButton.MoveTarget.MOVE_MYPAGE;
        activity.onEvent("", tab);
        StartSupport.settle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ctc_mypage_dialog_error_others), String.valueOf(shadowOf(dialog).getMessage()));
        // closing the message drops the refused credentials
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
        assertEquals("", prefs(activity).getString("CTC_ID", ""));
    }
}

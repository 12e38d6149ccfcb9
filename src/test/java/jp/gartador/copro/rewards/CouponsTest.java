package jp.gartador.copro.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.fragment.CouponDetailFragment;
import jp.gartador.copro.fragment.CouponListFragment;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.server.RewardsRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Coupons: the footer's coupon tab, a coupon's detail, using it once. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest extends RewardsSupport {

    /** The first view under {@code root} that is a {@code type} and shows {@code text}. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && ((TextView) root).getText().toString().contains(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The app started to its home screen. RootActivityImpl.replaceFragment hides the keyboard
     * through the focused view, which a phone's window has; Robolectric's activity is told of one.
     */
    static RootActivityImpl start() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        return activity;
    }

    /** Clicks the nearest view at or above {@code view} that listens to clicks. */
    static void click(View view) throws InterruptedException {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        StartSupport.settle();
    }

    /** Answers the latest dialog with {@code button} (DialogInterface.BUTTON_*). */
    static void answer(int button) throws InterruptedException {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        StartSupport.settle();
    }

    static String lastMessage() {
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the coupon tab of the footer and the coupon titled {@code title}. */
    static CouponDetailFragment openCoupon(RootActivityImpl activity, String title) throws InterruptedException {
        click(((ViewGroup) activity.findViewById(R.id.coupon_frame)).getChildAt(0));
        CouponListFragment list = (CouponListFragment) StartSupport.content(activity);
        click(find(list.getView(), TextView.class, title));
        return (CouponDetailFragment) StartSupport.content(activity);
    }

    /** The app started with the member's coupon 101 made the birthday coupon of no expiry (rewards-seed.json's 5). */
    static RootActivityImpl startWithBirthdayCoupon() throws Exception {
        StartSupport.startServer();
        RewardsRoutes.of(StartSupport.server).coupon(101).put("coupons_id", 5);
        StartSupport.signIn();
        return StartSupport.launch("ja");
    }

    @Test
    public void usingACouponMarksItUsedAndRefreshesTheList() throws Exception {
        RootActivityImpl activity = start();
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.server);

        CouponDetailFragment detail = openCoupon(activity, "10% off");
        assertEquals(3, RootActivityImpl.couponData.getCoupons().size());
        assertNotNull(find(detail.getView(), TextView.class, "10% off any order."));
        click(find(detail.getView(), ImageButton.class, null));
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, rewards.coupon(102).getInt("used_flag"));
        assertEquals(2, RootActivityImpl.couponData.getCoupons().size());
    }

    @Test
    public void aCouponUsedElsewhereEndsInTheUseError() throws Exception {
        RootActivityImpl activity = start();
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.server);
        CouponDetailFragment detail = openCoupon(activity, "10% off");
        rewards.coupon(102).put("used_flag", 1);

        click(find(detail.getView(), ImageButton.class, null));
        answer(DialogInterface.BUTTON_POSITIVE);

        // the screen asks five times more, then tells the user
        assertEquals(activity.getString(R.string.dialog_coupon_use_error), lastMessage());
        int uses = 0;
        for (String path : StartSupport.server.requests()) if (path.equals("api/coupon/use/")) uses++;
        assertEquals(6, uses);
    }

    @Test
    public void aCouponPushOpensItsCouponAtTheStart() throws Exception {
        // as opening a coupon push leaves it: the coupon's coupons_id 2 (the member's coupon 102)
        StartSupport.startServer();
        StartSupport.signIn();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setCouponId(StartSupport.APP_ID, "2");
        prefs.setStartActivitySuccess(true);
        RootActivityImpl activity = StartSupport.launch("ja");

        CouponDetailFragment detail = (CouponDetailFragment) StartSupport.content(activity);
        assertNotNull(find(detail.getView(), TextView.class, "10% off any order."));
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void scratchingTheSealScratchesTheCouponAndShowsIt() throws Exception {
        RootActivityImpl activity = start();
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.server);
        CouponDetailFragment detail = openCoupon(activity, "Scratch and win");

        // a touch where the seal is clear (its rounded corner: Robolectric's legacy canvas
        // doesn't erase the pixels a rub would)
        View seal = find(detail.getView(), CouponDetailFragment.ScratchView.class, null);
        touch(seal, MotionEvent.ACTION_DOWN, 60, 20);
        touch(seal, MotionEvent.ACTION_UP, 60, 20);
        touch(seal, MotionEvent.ACTION_DOWN, 1, 1);
        StartSupport.settle();

        assertEquals(1, rewards.coupon(103).getInt("scratched_flag"));
        CouponDetailFragment scratched = (CouponDetailFragment) StartSupport.content(activity);
        assertTrue(scratched != detail);
        assertNotNull(find(scratched.getView(), TextView.class, "Scratch to see your prize."));
    }

    @Test
    public void aScratchedCouponGoneFromTheReloadedListLeavesNoSpinner() throws Exception {
        RootActivityImpl activity = start();
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.server);
        CouponDetailFragment detail = openCoupon(activity, "Scratch and win");
        // the coupon leaves the member on the server before the reload after the scratch
        rewards.coupon(103).put("users_id", "2");

        View seal = find(detail.getView(), CouponDetailFragment.ScratchView.class, null);
        touch(seal, MotionEvent.ACTION_DOWN, 60, 20);
        touch(seal, MotionEvent.ACTION_UP, 60, 20);
        touch(seal, MotionEvent.ACTION_DOWN, 1, 1);
        StartSupport.settle();

        assertTrue(StartSupport.content(activity) != detail);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theReserveButtonCallsTheShop() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("reserve", "1").put("reserve_tel", "0300000001");
        StartSupport.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        RootActivityImpl.appConfig = null; // a new process: no app settings of another test's run
        RootActivityImpl activity = StartSupport.launch("ja");
        CouponDetailFragment detail = openCoupon(activity, "10% off");

        // the second button of the pair (use, reserve)
        ImageButton use = find(detail.getView(), ImageButton.class, null);
        ViewGroup pair = (ViewGroup) use.getParent();
        click(pair.getChildAt(1));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().endsWith("0300000001")) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        StartSupport.settle();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0300000001", call.getDataString());
    }

    @Test
    public void theReserveButtonOpensTheReservePage() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("reserve", "1")
                .put("reserve_url", "https://127.0.0.1/reserve");
        StartSupport.signIn();
        RootActivityImpl activity = StartSupport.launch("ja");
        CouponDetailFragment detail = openCoupon(activity, "10% off");

        ViewGroup pair = (ViewGroup) find(detail.getView(), ImageButton.class, null).getParent();
        click(pair.getChildAt(1));

        assertTrue(StartSupport.content(activity) instanceof jp.gartador.copro.fragment.WebFragment);
    }

    @Test
    public void aBirthdayCouponWithoutExpiryShowsItsDetailWithNoLimit() throws Exception {
        // the user opens the birthday coupon, which has no expiry, from the coupon list
        RootActivityImpl activity = startWithBirthdayCoupon();
        CouponDetailFragment detail = openCoupon(activity, "Birthday cake");

        assertNotNull(find(detail.getView(), TextView.class, "A cake on your birthday."));
        assertNotNull(find(detail.getView(), TextView.class, activity.getString(R.string.coupon_limit_without)));
    }

    @Test
    public void aCouponWithoutAnEndShowsItsStartInTheList() throws Exception {
        // the user opens the coupon tab; the birthday coupon starts at its creation and has no end
        RootActivityImpl activity = startWithBirthdayCoupon();
        click(((ViewGroup) activity.findViewById(R.id.coupon_frame)).getChildAt(0));

        CouponListFragment list = (CouponListFragment) StartSupport.content(activity);
        View row = (View) find(list.getView(), TextView.class, "Birthday cake").getParent();
        assertNotNull(find(row, TextView.class, activity.getString(R.string.coupon_limit_start) + ":2026"));
    }

    @Test
    public void aDeniedCallPermissionIsNotAskedAgainOnResume() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("reserve", "1").put("reserve_tel", "0300000001");
        StartSupport.signIn();
        RootActivityImpl activity = StartSupport.launch("ja");
        CouponDetailFragment detail = openCoupon(activity, "10% off");

        // the user taps reserve, is asked for the call permission and denies it; the prompt closes
        ViewGroup pair = (ViewGroup) find(detail.getView(), ImageButton.class, null).getParent();
        click(pair.getChildAt(1));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        activity.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        StartSupport.controller.pause().resume();
        StartSupport.settle();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // later the user allows it in the settings and comes back: the call is confirmed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        StartSupport.controller.pause().resume();
        StartSupport.settle();
        boolean confirming = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            confirming |= dialog.isShowing() && message != null && message.getText().toString().endsWith("0300000001");
        }
        assertTrue(confirming);
    }
}

package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu jobs: categories, items, an item's detail and its phone order. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /** The first clickable image under {@code view} (the call button of a shop). */
    private static View callButton(View view) {
        if (view instanceof ImageView && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = callButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void categoryItemsAndDetailCallTheShopThatTakesOrders() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("menu_phone_flag", "1");
        RootActivityImpl activity = ContentSupport.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        StartSupport.open(activity, "move_menu_category");
        MenuCategoryFragment categories = (MenuCategoryFragment) StartSupport.content(activity);
        assertEquals(2, categories.table.getChildCount());
        categories.table.getChildAt(0).performClick();
        StartSupport.settle();

        NewsFragment items = (NewsFragment) StartSupport.content(activity);
        assertEquals(2, items.table.getChildCount());
        items.table.getChildAt(0).performClick();
        StartSupport.settle();

        NewsDetailFragment detail = (NewsDetailFragment) StartSupport.content(activity);
        callButton(detail.getView()).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("03-0000-0001"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03-0000-0001", call.getDataString());
    }

    @Test
    public void leavingTheMenuBeforeItsLayoutIsBuiltDoesNotCrash() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        StartSupport.focus(activity);
        activity.onLog("RootActivity", "move_menu_category", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartSupport.content(activity) instanceof MenuCategoryFragment);

        // back at once, before the 400 ms after which the menu builds its layout
        activity.onBackPressed();
        StartSupport.settle();

        assertFalse(StartSupport.content(activity) instanceof MenuCategoryFragment);
    }
}

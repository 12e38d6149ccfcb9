package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shop information, category search and shop choice through the start and the local server. */
@RunWith(RobolectricTestRunner.class)
public class ShopInfoTest {

    @After
    public void stopServer() {
        StartSupport.stop();
    }

    /**
     * App 105 opened from the directory: one shop per favourite (favorite_shop_category_flag on, as
     * multi-shop apps are).
     */
    static RootActivityImpl startMultiShop() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.switchApp(activity, "105", true);
        return activity;
    }

    /** The shop search (the drawer's ACCESS row), its category and shop 2 in it. */
    private static AccessFragment openShop2(RootActivityImpl activity) throws Exception {
        StartSupport.tapDrawer(activity, "SEARCH");
        clickText(activity, "Cafe (2)");
        clickText(activity, "Copro Cafe Honten");
        return (AccessFragment) StartSupport.content(activity);
    }

    @Test
    public void shopInformationShowsTheShopAndTogglesTheFavourite() throws Exception {
        RootActivityImpl activity = startMultiShop();
        AccessFragment access = openShop2(activity);
        String texts = texts(access.getView());
        assertTrue(texts, texts.contains("100-0002\n2-2 Honcho") && texts.contains("03-0000-0002")
                && texts.contains("10:00-22:00") && texts.contains("メール"));
        assertEquals(35.690, access.googleMap.getCameraPosition().target.latitude, 1e-4);
        assertEquals(139.700, access.googleMap.getCameraPosition().target.longitude, 1e-4);

        // the member's favourites are [1]: shop 2 can be added, then removed
        assertTrue(access.addFrame.isShown());
        click(activity, access.addFrame.getChildAt(0));
        assertEquals("[1, 2]", activity.favoriteResponse.getShopIds().toString());
        assertTrue(access.addedFrame.isShown());
        click(activity, access.addedFrame.getChildAt(0));
        assertEquals("[1]", activity.favoriteResponse.getShopIds().toString());
        assertTrue(access.addFrame.isShown());
    }

    @Test
    public void favouriteTheServerDidNotRegisterStaysToAdd() throws Exception {
        RootActivityImpl activity = startMultiShop();
        AccessFragment access = openShop2(activity);
        // the server gone: shop 2 is not registered, so it stays to be added
        LocalServer.stopRunning();
        click(activity, access.addFrame.getChildAt(0));
        assertTrue(access.addFrame.isShown() && !access.addedFrame.isShown());
    }

    @Test
    public void categorySearchListsTheCategorysShopsAndOpensOne() throws Exception {
        RootActivityImpl activity = startMultiShop();
        StartSupport.tapDrawer(activity, "SEARCH");
        clickText(activity, "Cafe (2)");
        assertTrue(StartSupport.content(activity) instanceof ShopListFragment);
        // a shop's row lies within the 720 x 1280 window and shows
        View row = (View) find(StartSupport.content(activity).getView(), "Copro Cafe Ekimae").getParent().getParent();
        int[] at = new int[2];
        row.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        assertTrue(at[1] + " " + row.getHeight(), row.isShown() && at[0] >= 0 && at[1] >= 0
                && at[0] + row.getWidth() <= window.getWidth() && at[1] + row.getHeight() <= window.getHeight());
        clickText(activity, "Copro Cafe Ekimae");
        AccessFragment access = (AccessFragment) StartSupport.content(activity);
        assertTrue(texts(access.getView()).contains("1-1 Ekimae"));
    }

    @Test
    public void shopChoiceTilesOpenTheShopOrPageTheAppSettingsName() throws Exception {
        // app 110, whose drawer has the shop choice grids
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.switchApp(activity, "110", true);
        // app_setting: access tiles 1 and 2 name shops 1 and 2 (1 is a branch of 2), tile 3 none
        choose(activity, "ACCESS_SELECTED", 0);
        assertTrue(texts(StartSupport.content(activity).getView()).contains("1-1 Ekimae"));
        activity.onBackPressed();
        StartSupport.settle();
        choose(activity, "ACCESS_SELECTED", 1);
        assertTrue(texts(StartSupport.content(activity).getView()).contains("2-2 Honcho"));
        choose(activity, "ACCESS_SELECTED", 2);
        assertTrue(StartSupport.content(activity) instanceof ShopChoiceFragment);
        choose(activity, "WEB_SELECTED", 0);
        assertEquals("https://127.0.0.1:18080/pages/web.html",
                StartSupport.content(activity).getArguments().getString("MOVE_URL"));
    }

    @Test
    public void leavingShopInformationBeforeItIsBuiltDoesNotCrash() throws Exception {
        // the user opens shop information from the drawer and presses Back at once
        RootActivityImpl activity = StartSupport.startApp();
        Fragment home = StartSupport.content(activity);
        NavigationButton access = new NavigationButton(activity);
        access.moveTarget = NavigationButton.MoveTarget.MOVE_ACCESS;
        assertTrue(ContentSupport.openAndLeaveAtOnce(activity, access) instanceof AccessFragment);
        assertSame(home, StartSupport.content(activity));
    }

    /** Opens the shop choice grid by its drawer row (a grid shown stays) and taps tile {@code index}. */
    static void choose(RootActivityImpl activity, String row, int index) throws InterruptedException {
        StartSupport.tapDrawer(activity, row);
        GridView grid = StartSupport.content(activity).getView().findViewById(R.id.gridView1);
        ShopChoiceFragment.ViewHolder tile = (ShopChoiceFragment.ViewHolder) grid.getChildAt(index).getTag();
        click(activity, tile.button);
    }

    /** Clicks the view that listens to clicks at or above the text shown. */
    static void clickText(RootActivityImpl activity, String text) throws InterruptedException {
        View view = find(StartSupport.content(activity).getView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        click(activity, view);
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(RootActivityImpl activity, View view) throws InterruptedException {
        view.performClick();
        StartSupport.settle();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}

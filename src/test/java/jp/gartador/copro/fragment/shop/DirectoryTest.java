package jp.gartador.copro.fragment.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.fragment.NewsFragment2;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.member.MemberJobsTest;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app/shop directory, "omise" flavour, through the start and the local server. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @After
    public void stopServer() throws Exception {
        StartSupport.stop();
        // my list must not reach other tests
        StartSupport.dropPreferences();
    }

    /** The app started and its directory search opened, the phone at Tokyo station. */
    static AppSearchOmiseFragment openSearch() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        activity.latitude = 35.681;
        activity.longitude = 139.767;
        StartSupport.open(activity, "move_app_omise");
        return (AppSearchOmiseFragment) StartSupport.content(activity);
    }

    static android.support.v4.app.Fragment search(AppSearchOmiseFragment search, String word) throws InterruptedException {
        search.searchInput.setText(word);
        ((View) search.searchInput.getParent()).performClick();
        StartSupport.settle();
        return StartSupport.content((RootActivityImpl) search.getActivity());
    }

    @Test
    public void searchByWordListsTheMatchingShopsNearestFirst() throws Exception {
        ShopListFragment list = (ShopListFragment) search(openSearch(), "cafe");
        assertEquals(3, ((RecyclerView) list.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Copro Cafe Ekimae", RootActivityImpl.shopCodeResponse.getApps().get(0).getAppName());
    }

    @Test
    public void backFromTheShopListOfASearchOpenedFromTheHomeReturnsToTheHome() throws Exception {
        // from the home the user searches the directory, then taps the shop list's back icon
        AppSearchOmiseFragment search = openSearch();
        RootActivityImpl activity = (RootActivityImpl) search.getActivity();
        ShopListFragment list = (ShopListFragment) search(search, "cafe");
        ((ViewGroup) list.getView().findViewById(R.id.frame_navigation)).getChildAt(0).performClick();
        StartSupport.settle();
        // no app in my list: the search is left too, back to the home
        assertEquals("[fragment_navigation, fragment_footer, fragment_top]", backStack(activity));
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }

    /** The names of the back stack's entries, first to last. */
    public static String backStack(RootActivityImpl activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
            names.add(activity.getSupportFragmentManager().getBackStackEntryAt(i).getName());
        }
        return names.toString();
    }

    @Test
    public void nearbyShopsComePageByPageAsTheListScrollsUntilTheLastPage() throws Exception {
        AppSearchOmiseFragment search = openSearch();
        RootActivityImpl activity = (RootActivityImpl) search.getActivity();
        // the GPS button's message
        activity.onMessage("AppSearchOmiseFragment", "search_all_app_omise", null);
        StartSupport.settle();
        RecyclerView list = StartSupport.content(activity).getView().findViewById(R.id.recycler_view);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        StartSupport.settle();
        assertEquals(14, list.getAdapter().getItemCount());
        // the last page: scrolling to its end asks for nothing more
        list.scrollToPosition(13);
        StartSupport.settle();
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals(2, searches());
        assertEquals("Hikari Hair Salon", RootActivityImpl.shopCodeResponse.getApps().get(1).getAppName());
    }

    @Test
    public void aWordNoShopHasShowsTheNotFoundErrorAndStaysOnTheSearch() throws Exception {
        AppSearchOmiseFragment search = openSearch();
        search(search, "zzz");
        assertTrue(StartSupport.content((RootActivityImpl) search.getActivity()) instanceof AppSearchOmiseFragment);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(search.getString(R.string.app_search_shopcode_error),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void addingAShopOpensItsAppWithTheSettingsTheServerHasForIt() throws Exception {
        AppSearchOmiseFragment search = openSearch();
        RootActivityImpl activity = (RootActivityImpl) search.getActivity();
        ShopListFragment list = (ShopListFragment) search(search, "bakery");
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_button).performClick();
        StartSupport.settle();
        // the app of the shop (Sakura Bakery, app 102): its settings name it, its languages are asked for
        assertEquals("102", activity.appId);
        assertTrue(StartSupport.server.requests().contains("config/102/app_setting_102.dat"));
        assertTrue(StartSupport.server.requests().contains("api/language/get/102"));
        // its language picked, its design is downloaded
        StartSupport.pickLanguage(ShadowDialog.getLatestDialog(), "ja");
        StartSupport.settle();
        assertTrue(StartSupport.server.requests().contains("download/common/device_type/android/device_resolution/xhdpi/apps_id/102"));
        // an app not yet joined shows its welcome; registering there joins it, stores it in my list and opens its home
        MemberJobsTest.joinByWelcome(activity);
        assertTrue(StartSupport.server.requests().contains("api/user/regist/apps_id/102"));
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
        assertEquals(102, stored(activity).get(0).getId());
        // its NEWS tab
        StartSupport.tapTab(activity, 3);
        assertTrue(StartSupport.content(activity) instanceof NewsFragment2);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void takingOverAMemberOfAShopsAppOpensItsHomeWithTheCardAndKeepsItInMyList() throws Exception {
        RootActivityImpl activity = freshWithTheBakerysApp();
        // member 2 of app 102 only (app 1 has none), moving to this phone with its transfer code
        Field members = LocalServer.class.getDeclaredField("members");
        members.setAccessible(true);
        ((Map<String, JSONObject>) members.get(StartSupport.appServer("102"))).put("2", new JSONObject(
                "{id:2,stamp_rank:'',rankup_count:0,membership_number:'',params:{USER_NAME:'Saburo',TRANSFER_CODE:'735146'},"
                + "favorites:[],read_news:[],read_coupons:[],reserves:[]}"));
        ((ViewGroup) StartSupport.content(activity).getView().findViewById(R.id.registrationView)).getChildAt(2).performClick();
        StartSupport.settle();
        View transfer = StartSupport.content(activity).getView();
        MemberJobsTest.find(transfer, EditText.class, 0).setText("0000002");
        MemberJobsTest.find(transfer, EditText.class, 1).setText("735146");
        MemberJobsTest.find(transfer, Button.class, 0).performClick();
        StartSupport.settle();
        // as a registration ends: the app's home with its footer, and the app in my list
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
        assertTrue(activity.footerFragment.isVisible());
        assertEquals(102, stored(activity).get(0).getId());
        StartSupport.tapDrawer(activity, "MEMBER");
        List<String> card = MemberJobsTest.texts(StartSupport.content(activity).getView(), new ArrayList<String>());
        assertTrue(card.contains("Saburo") && card.contains("0000002"));
    }

    /** A fresh install, which opens the search, with the bakery's app 102 added: its welcome. */
    private static RootActivityImpl freshWithTheBakerysApp() throws Exception {
        StartSupport.startServer();
        RootActivityImpl activity = MemberJobsTest.launchFresh();
        ShopListFragment list = (ShopListFragment) search((AppSearchOmiseFragment) StartSupport.content(activity), "bakery");
        ((RecyclerView) list.getView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.img_button).performClick();
        StartSupport.settle();
        StartSupport.pickLanguage(ShadowDialog.getLatestDialog(), "ja");
        StartSupport.settle();
        return activity;
    }

    @Test
    public void aMemberWhoJoinsByTheWelcomeHasTheNewsMarkedAndReadOnThatAppsServer() throws Exception {
        RootActivityImpl activity = freshWithTheBakerysApp();
        MemberJobsTest.joinByWelcome(activity);
        // the registration's end marked the app's news read for the new member (sendNewsFlags), on app 102's server
        JSONObject member = ContentRoutes.member(StartSupport.appServer("102"), RootActivityImpl.userInfo.getUserId());
        assertEquals(10, member.getJSONArray("read_news").length());
        // unread there again (as news published later is): the app started again asks app 102's server for it and reads it there
        member.put("read_news", new JSONArray());
        StartSupport.close();
        activity = StartSupport.launch("ja");
        assertEquals("102", activity.appId);
        StartSupport.tapTab(activity, 3);
        assertTrue(RootActivityImpl.userInfo.hasUnreadNews(10));
        MemberJobsTest.find(StartSupport.content(activity).getView(), TableLayout.class, 0).getChildAt(0).performClick();
        StartSupport.settle();
        assertEquals("[\"10\"]", member.getJSONArray("read_news").toString());
        assertEquals(1, ContentRoutes.newsOpened(StartSupport.appServer("102"), "10"));
    }

    /** The app started again with apps 1, 102 and 104 of the directory in my list (102 joined), as an earlier run leaves it. */
    public static RootActivityImpl startWithMyList() throws Exception {
        storeMyList();
        StartSupport.close();
        return StartSupport.launch("ja");
    }

    /** Apps 1, 102 and 104 stored in my list (102 joined) by the started app, which shows the directory search. */
    public static RootActivityImpl storeMyList() throws Exception {
        AppSearchOmiseFragment search = openSearch();
        search(search, "a");
        List<ShopAppInfoList> mine = new ArrayList<ShopAppInfoList>();
        for (ShopAppInfoList app : RootActivityImpl.shopCodeResponse.getApps()) {
            if (app.getId() == 1 && mine.isEmpty() || app.getId() == 102 || app.getId() == 104) mine.add(app);
        }
        AppPreferences.getInstance(search.getActivity()).setArrayShop(new Gson().toJson(mine));
        AppPreferences.getInstance(search.getActivity()).setUserId("102", StartSupport.MEMBER_ID);
        return (RootActivityImpl) search.getActivity();
    }

    @Test
    public void myListOfAppsShowsAtTheStartAndChoosingOneOpensIt() throws Exception {
        RootActivityImpl activity = startWithMyList();
        // more than one app in my list: the list shows at the start, in its stored order (1, 104, 102)
        assertTrue(StartSupport.content(activity) instanceof MyShopListFragment);
        // the SHOPCODE button opens my list over the one the start shows
        NavigationButton shopCode = new NavigationButton(activity);
        shopCode.moveTarget = NavigationButton.MoveTarget.MOVE_SHOPCODE;
        activity.onEvent("", shopCode);
        StartSupport.settle();
        MyShopListFragment myList = (MyShopListFragment) StartSupport.content(activity);
        RecyclerView rows = myList.getView().findViewById(R.id.recycler_view);
        assertEquals(3, rows.getAdapter().getItemCount());
        View bakery = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Sakura Bakery", ((TextView) bakery.findViewById(R.id.text_app_name)).getText().toString());
        bakery.findViewById(R.id.list_shop_frame).performClick();
        StartSupport.settle();
        assertEquals("102", activity.appId);
        StartSupport.pickLanguage(ShadowDialog.getLatestDialog(), "ja");
        StartSupport.settle();
        // a joined app: its design downloaded, its home screen
        assertTrue(StartSupport.server.requests().contains("download/common/device_type/android/device_resolution/xhdpi/apps_id/102"));
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }

    @Test
    public void backFromTheMyListAMemberStartsWithReturnsToTheHome() throws Exception {
        // the member of the start app (app 1) starts it again with more than one app in my list
        RootActivityImpl activity = startWithMyList();
        assertTrue(StartSupport.content(activity) instanceof MyShopListFragment);
        activity.onBackPressed();
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }

    @Test
    public void choosingAnIndustryInMyListShowsOnlyItsApps() throws Exception {
        RootActivityImpl activity = startWithMyList();
        MyShopListFragment myList = (MyShopListFragment) StartSupport.content(activity);
        myList.getView().findViewById(R.id.img_search).performClick();
        StartSupport.settle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // the board's icon 2 is the beauty industry; the board's last button filters my list by it
        dialog.findViewById(2).performClick();
        ViewGroup board = (ViewGroup) dialog.findViewById(R.id.layout_dialog_frame);
        board = (ViewGroup) board.getChildAt(board.getChildCount() - 1);
        board = (ViewGroup) board.getChildAt(board.getChildCount() - 1);
        board.getChildAt(1).performClick();
        StartSupport.settle();
        RecyclerView rows = myList.getView().findViewById(R.id.recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Hikari Hair Salon", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.text_app_name)).getText().toString());
    }

    @Test
    public void editingMyListReordersByDragAndDeletesByTheSwipedButton() throws Exception {
        RootActivityImpl activity = startWithMyList();
        StartSupport.content(activity).getView().findViewById(R.id.img_edit).performClick();
        StartSupport.settle();
        EditShopFragment edit = (EditShopFragment) StartSupport.content(activity);
        RecyclerView rows = edit.getView().findViewById(R.id.recycler_view);
        dragFirstOntoSecond(rows);
        assertEquals("[Hikari Hair Salon, Copro Cafe Ekimae, Sakura Bakery]", names(rows));

        deleteFirst(rows);
        assertEquals("[Copro Cafe Ekimae, Sakura Bakery]", names(rows));
        assertEquals(2, stored(activity).size());
        assertEquals(1, stored(activity).get(0).getId());
        assertEquals(102, stored(activity).get(1).getId());
        // done (完了) returns to my list, which shows the edited list
        ViewGroup bar = edit.getView().findViewById(R.id.frame_navigation);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        StartSupport.settle();
        rows = StartSupport.content(activity).getView().findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void addingAShopAlreadyInMyListAddsNothingAndOpensItsApp() throws Exception {
        RootActivityImpl activity = startWithMyList();
        StartSupport.open(activity, "move_app_omise");
        ShopListFragment list = (ShopListFragment) search((AppSearchOmiseFragment) StartSupport.content(activity), "bakery");
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_button).performClick();
        StartSupport.settle();
        assertEquals(0, activity.appListJson.length());
        assertEquals(3, stored(activity).size());
        assertEquals("102", activity.appId);
    }

    /** The drag an edit screen's ItemTouchHelper reports: row 0 moved onto row 1. */
    public static void dragFirstOntoSecond(RecyclerView rows) throws Exception {
        ItemTouchHelper helper = (ItemTouchHelper) rows.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(rows,
                rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1));
        StartSupport.settle();
    }

    /** The minus icon swipes row 0 open; its delete button asks, and yes removes the row. */
    public static void deleteFirst(RecyclerView rows) throws Exception {
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        first.findViewById(R.id.img_icon_minus).performClick();
        first.findViewById(R.id.frame_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
    }

    public static String names(RecyclerView rows) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_shop_name)).getText().toString());
        }
        return names.toString();
    }

    public static List<ShopAppInfoList> stored(RootActivityImpl activity) {
        return new Gson().fromJson(AppPreferences.getInstance(activity).getArrayShop(),
                new TypeToken<List<ShopAppInfoList>>() {}.getType());
    }

    static int searches() {
        int count = 0;
        for (String path : StartSupport.server.requests()) {
            if (path.startsWith("api/omise/search/")) count++;
        }
        return count;
    }

}

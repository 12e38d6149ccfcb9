package jp.gartador.copro.fragment.mylist;

import static jp.gartador.copro.fragment.shop.DirectoryTest.deleteFirst;
import static jp.gartador.copro.fragment.shop.DirectoryTest.dragFirstOntoSecond;
import static jp.gartador.copro.fragment.shop.DirectoryTest.names;
import static jp.gartador.copro.fragment.shop.DirectoryTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.fragment.shop.DirectoryTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app/shop directory, "wagamachi" flavour, through the start and the local server. */
@RunWith(RobolectricTestRunner.class)
public class WagamachiTest {

    @After
    public void stopServer() throws Exception {
        StartSupport.stop();
        // my list and its edited order must not reach other tests
        StartSupport.dropPreferences();
    }

    /** The wagamachi search, the flavour a container 2 config selects (RootActivityImpl reads CONTAINER_SETTING.container). */
    static OmiseSearchFragment openSearch() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        activity.hasShopListView = false;
        activity.hasWagamachiView = true;
        activity.latitude = 35.681;
        activity.longitude = 139.767;
        StartSupport.open(activity, "move_app_wagamachi");
        return (OmiseSearchFragment) StartSupport.content(activity);
    }

    @Test
    public void searchByWordOpensTheWagamachiListWithTheMatchingShops() throws Exception {
        OmiseSearchFragment search = openSearch();
        RootActivityImpl activity = (RootActivityImpl) search.getActivity();
        search.searchInput.setText("cafe");
        ((View) search.searchInput.getParent()).performClick();
        StartSupport.settle();
        AppSearchOmiseFragment list = (AppSearchOmiseFragment) StartSupport.content(activity);
        RecyclerView shops = list.getView().findViewById(R.id.recycler_view);
        assertEquals(3, shops.getAdapter().getItemCount());
        assertEquals("Copro Cafe Ekimae", RootActivityImpl.shopCodeResponse.getApps().get(0).getAppName());
    }

    @Test
    public void backFromTheShopListOfASearchOpenedFromTheHomeReturnsToTheHome() throws Exception {
        // from the home the user searches the wagamachi directory, then taps the list's back icon
        OmiseSearchFragment search = openSearch();
        RootActivityImpl activity = (RootActivityImpl) search.getActivity();
        search.searchInput.setText("cafe");
        ((View) search.searchInput.getParent()).performClick();
        StartSupport.settle();
        ((ViewGroup) StartSupport.content(activity).getView().findViewById(R.id.frame_navigation)).getChildAt(0).performClick();
        StartSupport.settle();
        assertEquals("[fragment_navigation, fragment_footer, fragment_top]", DirectoryTest.backStack(activity));
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }

    @Test
    public void aGenreChosenOnTheBoardListsItsShopsAndNoneChosenIsRefused() throws Exception {
        OmiseSearchFragment search = openSearch();
        RootActivityImpl activity = (RootActivityImpl) search.getActivity();
        View input = (View) search.searchInput.getParent();
        ViewGroup frame = (ViewGroup) input.getParent();
        ((ViewGroup) frame.getChildAt(frame.indexOfChild(input) + 1)).getChildAt(0).performClick();
        StartSupport.settle();
        Dialog board = ShadowDialog.getLatestDialog();
        ViewGroup row = (ViewGroup) board.findViewById(R.id.layout_dialog_frame);
        row = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        row = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        // the search button with no genre chosen: an error, no request
        row.getChildAt(1).performClick();
        StartSupport.settle();
        assertEquals(activity.getString(R.string.app_search_no_selected),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        // icon 2 is the beauty industry: its shops come from the server and list in this flavour
        board.findViewById(2).performClick();
        row.getChildAt(1).performClick();
        StartSupport.settle();
        AppSearchOmiseFragment list = (AppSearchOmiseFragment) StartSupport.content(activity);
        RecyclerView shops = list.getView().findViewById(R.id.recycler_view);
        assertEquals(2, shops.getAdapter().getItemCount());
        assertEquals("ビューティ", RootActivityImpl.shopCodeResponse.getApps().get(0).getIndustryType());
        assertEquals("ビューティ", RootActivityImpl.shopCodeResponse.getApps().get(1).getIndustryType());
    }

    /**
     * DirectoryTest's my list of apps 1, 104 and 102 in this flavour, opened by the search's my-list button
     * (stored without a restart: the directory flavour's my list never shows, as in this flavour).
     */
    static RootActivityImpl openMyList() throws Exception {
        RootActivityImpl activity = DirectoryTest.storeMyList();
        activity.hasShopListView = false;
        activity.hasWagamachiView = true;
        showMyList(activity);
        return activity;
    }

    /** The search's my-list button. */
    private static void showMyList(RootActivityImpl activity) throws InterruptedException {
        StartSupport.open(activity, "move_app_wagamachi");
        StartSupport.content(activity).getView().findViewById(R.id.img_mylist).performClick();
        StartSupport.settle();
    }

    /** My list's edit button. */
    private static EditShopFragment openEditor(RootActivityImpl activity) throws InterruptedException {
        StartSupport.content(activity).getView().findViewById(R.id.img_edit).performClick();
        StartSupport.settle();
        return (EditShopFragment) StartSupport.content(activity);
    }

    @Test
    public void tappingAnAppInMyListOpensItsHome() throws Exception {
        RootActivityImpl activity = openMyList();
        RecyclerView rows = StartSupport.content(activity).getView().findViewById(R.id.recycler_view);
        View bakery = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Sakura Bakery", ((TextView) bakery.findViewById(R.id.text_app_name)).getText().toString());
        bakery.findViewById(R.id.list_shop_frame).performClick();
        StartSupport.settle();
        StartSupport.pickLanguage(ShadowDialog.getLatestDialog(), "ja");
        StartSupport.settle();
        assertEquals("102", activity.appId);
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }

    @Test
    public void editingMyListReordersByDragDeletesTheSwipedRowAndKeepsItWhenDone() throws Exception {
        RootActivityImpl activity = openMyList();
        EditShopFragment edit = openEditor(activity);
        RecyclerView rows = edit.getView().findViewById(R.id.recycler_view);
        dragFirstOntoSecond(rows);
        assertEquals("[Hikari Hair Salon, Copro Cafe Ekimae, Sakura Bakery]", names(rows));

        // the swiped row's delete removes the row dragged first
        deleteFirst(rows);
        assertEquals("[Copro Cafe Ekimae, Sakura Bakery]", names(rows));
        // done (完了) stores the list and my list shows it
        ViewGroup bar = edit.getView().findViewById(R.id.frame_navigation);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        StartSupport.settle();
        assertEquals(2, stored(activity).size());
        assertEquals(1, stored(activity).get(0).getId());
        assertEquals(102, stored(activity).get(1).getId());
        assertEquals(2, ((RecyclerView) StartSupport.content(activity).getView().findViewById(R.id.recycler_view))
                .getAdapter().getItemCount());
    }

    @Test
    public void aDragInTheEditorStandsWhenTheEditorIsLeftAndOpenedAgain() throws Exception {
        RootActivityImpl activity = openMyList();
        EditShopFragment edit = openEditor(activity);
        dragFirstOntoSecond((RecyclerView) edit.getView().findViewById(R.id.recycler_view));
        // the top button leaves the editor; my list's edit button opens it again
        ((ViewGroup) edit.getView().findViewById(R.id.frame_navigation)).getChildAt(0).performClick();
        StartSupport.settle();
        showMyList(activity);
        RecyclerView rows = openEditor(activity).getView().findViewById(R.id.recycler_view);
        assertEquals("[Hikari Hair Salon, Copro Cafe Ekimae, Sakura Bakery]", names(rows));
    }
}

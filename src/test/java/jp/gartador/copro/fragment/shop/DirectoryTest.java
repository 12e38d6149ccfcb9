package jp.gartador.copro.fragment.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app/shop directory, "omise" flavour (notes/screens.md §1), through the start and the local server. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /** The app started and its directory search opened, the phone at Tokyo station. */
    static AppSearchOmiseFragment openSearch() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        // RootActivityImpl.onLog hides the keyboard through the focused view, which a phone's window has
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView());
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

    static int searches() {
        int count = 0;
        for (String path : StartSupport.server.requests()) {
            if (path.startsWith("api/omise/search/")) count++;
        }
        return count;
    }

}

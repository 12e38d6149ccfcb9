package jp.gartador.copro.fragment.mylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app/shop directory, "wagamachi" flavour (notes/screens.md §1), through the start and the local server. */
@RunWith(RobolectricTestRunner.class)
public class WagamachiTest {

    @After
    public void stopServer() {
        StartSupport.stop();
    }

    @Test
    public void searchByWordOpensTheWagamachiListWithTheMatchingShops() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        // RootActivityImpl.onLog hides the keyboard through the focused view, which a phone's window has
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView());
        // the flavour a container 2 config selects (RootActivityImpl reads CONTAINER_SETTING.container)
        activity.hasShopListView = false;
        activity.hasWagamachiView = true;
        activity.latitude = 35.681;
        activity.longitude = 139.767;
        StartSupport.open(activity, "move_app_wagamachi");
        OmiseSearchFragment search = (OmiseSearchFragment) StartSupport.content(activity);
        search.searchInput.setText("cafe");
        ((View) search.searchInput.getParent()).performClick();
        StartSupport.settle();
        AppSearchOmiseFragment list = (AppSearchOmiseFragment) StartSupport.content(activity);
        RecyclerView shops = list.getView().findViewById(R.id.recycler_view);
        assertEquals(3, shops.getAdapter().getItemCount());
        assertEquals("Copro Cafe Ekimae", RootActivityImpl.shopCodeResponse.getApps().get(0).getAppName());
    }
}

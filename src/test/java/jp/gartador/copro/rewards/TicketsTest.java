package jp.gartador.copro.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.fragment.ticket.TicketBarcodeDialog;
import jp.gartador.copro.fragment.ticket.TicketDetailFragment;
import jp.gartador.copro.fragment.ticket.TicketListFragment;
import jp.gartador.copro.server.RewardsRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Tickets: the list, a ticket's detail read, its barcode. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends RewardsSupport {

    @Test
    public void openingATicketMarksItReadAndItsBarcodeEnlarges() throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        // app 103 has tickets: its drawer's HISTORY row is the ticket list, served by its own server
        StartSupport.switchApp(activity, "103", true);
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.appServer("103"));
        StartSupport.tapDrawer(activity, "TICKET");

        TicketListFragment list = (TicketListFragment) StartSupport.content(activity);
        assertEquals(1, RootActivityImpl.accountHelper.getTickets().size());
        CouponsTest.click(CouponsTest.find(list.getView(), TextView.class, "Coffee ticket"));

        TicketDetailFragment detail = (TicketDetailFragment) StartSupport.content(activity);
        assertEquals(0, rewards.ticket(201).getInt("is_new"));
        PointsTest.barcode(detail.getView()).performClick();
        StartSupport.settle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("Tag");
        assertTrue(dialog instanceof TicketBarcodeDialog);
    }

    @Test
    public void nextPageWithMoreNewsThanTicketsStaysOnTheTicketsPage() throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        StartSupport.switchApp(activity, "103", true);
        // the news tab loads the app's news: more than a page of them, and 1 ticket
        StartSupport.tapTab(activity, 3);
        StartSupport.tapDrawer(activity, "TICKET");

        TicketListFragment list = (TicketListFragment) StartSupport.content(activity);
        assertTrue(RootActivityImpl.assetDownloader.getNews().size() > 8);
        assertEquals(1, RootActivityImpl.accountHelper.getTickets().size());
        ((View) PointsTest.field(list, "nextButton")).performClick();
        StartSupport.settle();
        assertEquals(0, PointsTest.field(list, "pageIndex"));
        assertTrue(CouponsTest.find(list.getView(), TextView.class, "Coffee ticket") != null);
    }

    @Test
    public void leavingATicketBeforeItsDetailIsBuiltGoesBackToTheList() throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        StartSupport.switchApp(activity, "103", true);
        StartSupport.tapDrawer(activity, "TICKET");

        TicketListFragment list = (TicketListFragment) StartSupport.content(activity);
        View row = CouponsTest.find(list.getView(), TextView.class, "Coffee ticket");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // the detail builds its views 400 ms after it is shown: leave it before that
        for (int i = 0; i < 100 && !(StartSupport.content(activity) instanceof TicketDetailFragment); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(StartSupport.content(activity) instanceof TicketDetailFragment);
        activity.onBackPressed();
        // the back slide's 300 ms pass at once, before the detail's build is due
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof TicketListFragment);
    }
}

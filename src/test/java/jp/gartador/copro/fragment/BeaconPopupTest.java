package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beacon popup (NewsDialogFragment) and its notice to the server (BEACON_NOTICE_REQUEST). */
@RunWith(RobolectricTestRunner.class)
public class BeaconPopupTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    @Test
    public void popupOfAKnownBeaconTellsTheServer() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        // as RootActivityImpl.showNewsDialog opens it for the seeded beacon (uuid + major, id -1)
        NewsDialogFragment popup = new NewsDialogFragment();
        popup.setCancelable(false);
        popup.setListener(activity);
        Bundle args = new Bundle();
        args.putString("NEWS_UUID", "00000000-0000-0000-0000-000000000001" + "1");
        args.putString("NEWS_ID", "-1");
        popup.setArguments(args);
        popup.show(activity.getSupportFragmentManager(), "open_ad");
        StartSupport.settle();

        assertTrue(popup.isAdded());
        assertEquals("[\"1\"]", ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID)
                .getJSONArray("beacon_notices").toString());
    }
}

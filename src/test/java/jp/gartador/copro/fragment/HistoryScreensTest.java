package jp.gartador.copro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The history calendar and reservations (HistoryFragment, ReserveFragment, RESERVE_ADD_REQUEST). */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /** The clickable views of one class under {@code view}, in the order they were added. */
    static <T extends View> List<T> clickable(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.hasOnClickListeners()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickable(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Opens the history from the drawer's HISTORY row, which asks TIMELINE_REQUEST first. */
    static HistoryFragment openHistory(RootActivityImpl activity) throws Exception {
        StartSupport.tapDrawer(activity, "HISTORY");
        return (HistoryFragment) StartSupport.content(activity);
    }

    private static void pickTime(View button, int hour) {
        button.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reservationMadeFromTheCalendarIsHeldByTheServer() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        HistoryFragment history = openHistory(activity);

        // prev month, next month, reserve, timeline
        clickable(history.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(2).performClick();
        StartSupport.settle();
        ReserveFragment reserve = (ReserveFragment) StartSupport.content(activity);
        reserve.contentEdit.setText("Birthday party");
        List<Button> times = clickable(reserve.getView(), Button.class, new ArrayList<Button>());
        pickTime(times.get(0), 18);
        pickTime(times.get(1), 20);
        clickable(reserve.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(0).performClick();
        StartSupport.settle();

        JSONArray reserves = ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID).getJSONArray("reserves");
        assertEquals(2, reserves.length());
        JSONObject made = reserves.getJSONObject(1);
        Calendar today = Calendar.getInstance();
        assertEquals(String.format("%tF", today), made.getString("reserve_date"));
        assertEquals("Birthday party", made.getString("content"));
        assertEquals("18:00:00", made.getString("reserve_time_start"));
        assertEquals("20:00:00", made.getString("reserve_time_end"));
        // the app reloaded its reservations and went back to the calendar
        assertEquals(2, RootActivityImpl.beaconScanner.getReservations().size());
        assertTrue(StartSupport.content(activity) instanceof HistoryFragment);
    }

    @Test
    public void reservationWithAStartTimeOnlyIsAdded() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        HistoryFragment history = openHistory(activity);
        clickable(history.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(2).performClick();
        StartSupport.settle();
        ReserveFragment reserve = (ReserveFragment) StartSupport.content(activity);
        reserve.contentEdit.setText("Dentist");
        pickTime(clickable(reserve.getView(), Button.class, new ArrayList<Button>()).get(0), 10);

        clickable(reserve.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(0).performClick();
        StartSupport.settle();

        JSONArray reserves = ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID).getJSONArray("reserves");
        assertEquals(2, reserves.length());
        assertEquals("Dentist", reserves.getJSONObject(1).getString("content"));
        assertEquals("10:00:00", reserves.getJSONObject(1).getString("reserve_time_start"));
        assertEquals("", reserves.getJSONObject(1).getString("reserve_time_end"));
        assertTrue(StartSupport.content(activity) instanceof HistoryFragment);
    }

    @Test
    public void endBeforeStartIsRefusedWithoutARequest() throws Exception {
        RootActivityImpl activity = ContentSupport.start();
        HistoryFragment history = openHistory(activity);
        clickable(history.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(2).performClick();
        StartSupport.settle();
        ReserveFragment reserve = (ReserveFragment) StartSupport.content(activity);
        reserve.contentEdit.setText("Lunch");
        List<Button> times = clickable(reserve.getView(), Button.class, new ArrayList<Button>());
        pickTime(times.get(0), 13);
        pickTime(times.get(1), 12);
        int before = StartSupport.server.requests().size();

        clickable(reserve.getView(), ImageButton.class, new ArrayList<ImageButton>()).get(0).performClick();
        StartSupport.settle();

        assertEquals(before, StartSupport.server.requests().size());
        assertEquals(1, ContentRoutes.member(StartSupport.server, StartSupport.MEMBER_ID).getJSONArray("reserves").length());
        assertTrue(StartSupport.content(activity) instanceof ReserveFragment);
    }
}

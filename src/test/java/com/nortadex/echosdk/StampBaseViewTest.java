package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.nortadex.server.EchossServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampBaseViewTest {

    /** Five stamp feet on a pentagon about 17 and 28 mm apart at 160 dpi. */
    private static final float[][] FEET = {{200, 206}, {289, 271}, {255, 376}, {145, 376}, {111, 271}};

    private EchossServer server;
    private Application app;
    private final List<String> errors = new ArrayList<>();
    private final List<ArrayList<NameValuePair>> stamps = new ArrayList<>();
    private StampBaseView view;

    @Before
    public void setUp() throws Exception {
        app = EchossTestSupport.setUpDevice();
        server = new EchossServer();
        System.setProperty("echosdk.base_url", server.baseUrl());
        view = new StampBaseView(app) {
            @Override
            public void onError(String errCode, String errMsg) {
                errors.add(errCode + " " + errMsg);
            }

            @Override
            public void onStamp(ArrayList<NameValuePair> params) {
                stamps.add(params);
            }
        };
        view.init(app.getResources().getDisplayMetrics());
        view.enableMultiTouch(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("echosdk.base_url");
        server.stop();
    }

    /** Puts the feet down one by one and lifts them again, as a stamp does. */
    private void touch(int feet) {
        long down = SystemClock.uptimeMillis();
        long t = down;
        for (int n = 1; n <= feet; n++) {
            int action = n == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(event(down, t += 10, action, n));
        }
        view.dispatchTouchEvent(event(down, t += 10, MotionEvent.ACTION_MOVE, feet));
        for (int n = feet; n >= 1; n--) {
            int action = n == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(event(down, t += 10, action, n));
        }
    }

    private static MotionEvent event(long down, long time, int action, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = FEET[i][0];
            coords[i].y = FEET[i][1];
            coords[i].size = 0.1f;
            coords[i].pressure = 1f;
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void stampIsRefusedWhenTheLicenceServerRefusedTheApp() throws Exception {
        EchossTestSupport.Listener listener = new EchossTestSupport.Listener();
        EchossManager.initEchossLib(app, "NEC0001", false, false, listener);
        EchossTestSupport.await(() -> !listener.errors.isEmpty());
        assertTrue(listener.errors.get(0).startsWith("A002 "));

        touch(5);

        assertEquals(Arrays.asList("B001 " + EchossManager.getInstance().getMessage("B001")), errors);
        assertEquals(0, stamps.size());
    }

    @Test
    public void touchesThatAreNoStampOrFindNoNetwork() {
        touch(2);
        assertEquals(0, errors.size());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        touch(5);
        assertEquals(Arrays.asList("S003 " + EchossManager.getInstance().getMessage("S003")), errors);
        assertEquals(0, stamps.size());
    }
}

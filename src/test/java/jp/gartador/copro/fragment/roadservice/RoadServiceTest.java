package jp.gartador.copro.fragment.roadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.server.ServiceRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Road-service jobs from the start: the call request reaching the local server, the login's own check. */
@RunWith(RobolectricTestRunner.class)
public class RoadServiceTest {

    @After
    public void tearDown() throws Exception {
        StartSupport.close();
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the {@code n}th image (from 0) that listens to clicks on the screen shown. */
    private static void clickImage(RootActivityImpl activity, int n) throws Exception {
        List<View> views = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), views);
        for (View view : views) {
            if (view instanceof ImageView && view.hasOnClickListeners() && n-- == 0) {
                focus(activity);
                view.performClick();
                break;
            }
        }
        StartSupport.settle();
    }

    /** The focused view a phone's window has (Robolectric's activity reports none until set). */
    private static void focus(RootActivityImpl activity) {
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.container));
    }

    @Test
    public void callRequest() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        focus(activity);
        StartSupport.open(activity, "move_loadservice");
        clickImage(activity, 0); // breakdown
        RoadServiceMapFragment map = (RoadServiceMapFragment) StartSupport.content(activity);
        map.addressInput.setText("東京都千代田区1-1");
        clickImage(activity, 0); // next
        RoadServiceInputFragment input = (RoadServiceInputFragment) StartSupport.content(activity);
        input.telInput.setText("09012345678");
        clickImage(activity, 1); // call: the request goes to the road service, then the call
        List<String> requests = ServiceRoutes.of(StartSupport.server).roadServiceRequests();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains("■依頼内容： 故障"));
        assertTrue(requests.get(0).contains("東京都千代田区1-1"));
        assertTrue(requests.get(0).contains("■連絡先：09012345678"));
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        focus(activity);
        StartSupport.open(activity, "move_zuttoride_login");
        assertTrue(StartSupport.content(activity) instanceof MemberLoginFragment);
        List<View> views = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), views);
        List<EditText> inputs = new ArrayList<EditText>();
        for (View view : views) {
            if (view instanceof EditText) inputs.add((EditText) view);
        }
        // the phone number given, the name left empty; the send button follows the name box
        inputs.get(0).setText("09012345678");
        for (int i = views.indexOf(inputs.get(1)); i < views.size(); i++) {
            if (views.get(i) instanceof ImageView && views.get(i).hasOnClickListeners()) {
                views.get(i).performClick();
                break;
            }
        }
        StartSupport.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_not_input_zuttoride), String.valueOf(shadowOf(dialog).getMessage()));
    }
}

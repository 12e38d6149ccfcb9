package jp.gartador.copro.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.fragment.PointDetailFragment;
import jp.gartador.copro.fragment.PointDialogFragment;
import jp.gartador.copro.fragment.PointFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Points: the point screen's barcode and sign-in, the detail when GET_POINT says 100. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest extends RewardsSupport {

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The frame of the barcode: the clickable parent of an image. */
    static View barcode(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.hasOnClickListeners() && group.getChildAt(i) instanceof ImageView) return group;
                View found = barcode(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the point screen: app 103 has points, its footer's STAMP tab (2) is the point tab. */
    static PointFragment openPoints(RootActivityImpl activity) throws Exception {
        StartSupport.switchApp(activity, "103", true);
        StartSupport.tapTab(activity, 2);
        return (PointFragment) StartSupport.content(activity);
    }

    /** Opens the point screen and signs in with {@code mail} and {@code kana}. */
    static RootActivityImpl signIn(String mail, String kana) throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        PointFragment points = openPoints(activity);
        ((EditText) field(points, "mailInput")).setText(mail);
        ((EditText) field(points, "nameInput")).setText(kana);
        ((View) field(points, "loginButton")).performClick();
        StartSupport.settle();
        return activity;
    }

    @Test
    public void signingInShowsThePointDetail() throws Exception {
        RootActivityImpl activity = signIn("hanako@copro.test", "hanako");

        PointDetailFragment detail = (PointDetailFragment) StartSupport.content(activity);
        assertNotNull(CouponsTest.find(detail.getView(), TextView.class, "1250"));
        assertEquals("100", RootActivityImpl.pointResponse.resultCode);
    }

    @Test
    public void wrongDetailsShowTheCodesMessage() throws Exception {
        RootActivityImpl activity = signIn("hanako@copro.test", "taro");

        assertTrue(StartSupport.content(activity) instanceof PointFragment);
        assertEquals("認証パラメータエラー", CouponsTest.lastMessage());
    }

    @Test
    public void theBarcodeOpensTheEnlargedBarcode() throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        PointFragment points = openPoints(activity);

        barcode(points.getView()).performClick();
        StartSupport.settle();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("Tag");
        assertTrue(dialog instanceof PointDialogFragment);
        assertTrue(((PointDialogFragment) dialog).getDialog().isShowing());
    }
}

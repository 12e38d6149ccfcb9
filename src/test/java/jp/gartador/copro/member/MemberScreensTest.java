package jp.gartador.copro.member;

import static jp.gartador.copro.member.MemberJobsTest.collect;
import static jp.gartador.copro.member.MemberJobsTest.find;
import static jp.gartador.copro.member.MemberJobsTest.shown;
import static jp.gartador.copro.member.MemberJobsTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.common.dialog.FavoriteFrame;
import jp.gartador.copro.common.dialog.MenuSpinner;
import jp.gartador.copro.fragment.GuideFragment;
import jp.gartador.copro.fragment.MemberFragment;
import jp.gartador.copro.fragment.SettingDetailFragment;
import jp.gartador.copro.fragment.SettingTableFragment;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.server.ContentRoutes;
import jp.gartador.copro.server.MemberRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The member area's settings, profile, card extras, how-to and first-run screens, through the
 * start and the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest {

    /** Stops the server; the app settings parsed from it (first_guide_on ...) are dropped with it. */
    @After
    public void stopServer() {
        StartSupport.stop();
        RootActivityImpl.appConfig = null;
    }

    /** The app started anew in the same install, so what it shows is read back from the server. */
    private static RootActivityImpl restart() throws Exception {
        StartSupport.close();
        RootActivityImpl activity = StartSupport.launch("ja");
        return activity;
    }

    /**
     * The seeded member's start with the app's member attributes on (users_property_on), which the
     * settings' favourite shops (AppConfig2.isFavoriteShopFlag) need; no seeded app shows them, as
     * app 105's favourite shop categories take their place.
     */
    static RootActivityImpl startWithAttributes() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("users_property_on", "1");
        StartSupport.signIn();
        RootActivityImpl activity = StartSupport.launch("ja");
        return activity;
    }

    @Test
    public void genderPickedInSettingsIsKeptByTheServer() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        // app 105 has the member attributes on (users_property_on), which the settings' attribute fields need
        StartSupport.switchApp(activity, "105", true);
        StartSupport.tapTab(activity, 4);
        MenuSpinner spinner = find(StartSupport.content(activity).getView(), MenuSpinner.class, 0);
        ViewGroup frame = (ViewGroup) spinner.getParent();
        // the gender's value, next to its spinner: a tap lists the genders
        frame.getChildAt(frame.indexOfChild(spinner) + 1).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        StartSupport.settle();

        restart();
        assertEquals(activity.getResources().getStringArray(jp.gartador.copro.R.array.array_gender_attr)[2],
                RootActivityImpl.userInfo.getGender());
    }

    @Test
    public void photoPickedInSettingsIsUploadedAndKeptAsTheMembersImage() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapTab(activity, 4);
        final byte[] photo = Files.readAllBytes(new File("stubs/jp/gartador/copro/server/files/images/13.png").toPath());
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        List<View> frames = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), FrameLayout.class, frames);
        for (View frame : frames) {
            if (frame.hasOnClickListeners()) {
                frame.performClick();
                break;
            }
        }
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        StartSupport.settle();

        restart();
        int image = RootActivityImpl.userInfo.getImageId();
        assertArrayEquals(photo, ContentRoutes.upload(StartSupport.server, String.valueOf(image)));
    }

    @Test
    public void favouriteShopsSwitchedInSettingsAreKeptByTheServer() throws Exception {
        RootActivityImpl activity = startWithAttributes();
        StartSupport.tapTab(activity, 4);
        FavoriteFrame favorites = find(StartSupport.content(activity).getView(), FavoriteFrame.class, 0);
        // each shop's switch turned over: shop 1 (the member's favourite) off, shop 2 on
        List<View> switches = new ArrayList<View>();
        collect(favorites, SeekBar.class, switches);
        assertEquals(2, switches.size());
        for (View view : switches) {
            SeekBar bar = (SeekBar) view;
            bar.setProgress(bar.getProgress() == bar.getMax() ? 0 : bar.getMax());
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            StartSupport.settle();
        }

        restart();
        assertFalse(RootActivityImpl.favoriteResponse.getShopIds().contains(1));
        assertTrue(RootActivityImpl.favoriteResponse.getShopIds().contains(2));
    }

    @Test
    public void nameEditedOnTheMemberCardIsKeptByTheServer() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapDrawer(activity, "MEMBER");
        EditText name = find(StartSupport.content(activity).getView(), EditText.class, 0);
        name.setText("Taro");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StartSupport.settle();

        activity = restart();
        StartSupport.tapDrawer(activity, "MEMBER");
        assertTrue(shown(activity).contains("Taro"));
    }

    @Test
    public void cardBarcodesOpenEnlargedAndTheCardNumberIsDeletedFromItsPopup() throws Exception {
        StartSupport.startServer();
        MemberRoutes.params(StartSupport.server, StartSupport.MEMBER_ID).put("membership_number", "20261218");
        StartSupport.signIn();
        RootActivityImpl activity = StartSupport.launch("ja");
        StartSupport.tapDrawer(activity, "MEMBER");
        List<View> barcodes = new ArrayList<View>();
        for (View frame : all(StartSupport.content(activity).getView(), FrameLayout.class)) {
            if (frame.hasOnClickListeners()) barcodes.add(frame);
        }

        // the member number's barcode: PointDialogFragment (TYPE MEMBER)
        barcodes.get(0).performClick();
        StartSupport.settle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(texts(popup.getWindow().getDecorView(), new ArrayList<String>()).contains("0000001"));
        popup.dismiss();
        StartSupport.settle();

        // the card number's barcode: BarcodeDialogFragment, whose delete button clears the number
        barcodes.get(1).performClick();
        StartSupport.settle();
        List<View> buttons = new ArrayList<View>();
        for (View image : all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class)) {
            if (image.hasOnClickListeners()) buttons.add(image);
        }
        buttons.get(buttons.size() - 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartSupport.settle();

        assertEquals("", MemberRoutes.params(StartSupport.server, StartSupport.MEMBER_ID).getString("membership_number"));
        assertFalse(shown(activity).contains("20261218"));
    }

    @Test
    public void howToOpensTheTimelineEntrysIllustratedDetail() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapTab(activity, 4);
        StartSupport.tapSettingsRow(activity, jp.gartador.copro.R.string.setting_howto_app);
        assertTrue(StartSupport.content(activity) instanceof SettingTableFragment);
        assertTrue(shown(activity).contains(activity.getString(jp.gartador.copro.R.string.howto_coupon_title)));

        // the entries' headers, in order, until one opens its detail
        for (View cell : all(StartSupport.content(activity).getView(), View.class)) {
            if (!(StartSupport.content(activity) instanceof SettingTableFragment)) break;
            if (cell.hasOnClickListeners()) {
                cell.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        assertTrue(StartSupport.content(activity) instanceof SettingDetailFragment);
        ImageView picture = find(StartSupport.content(activity).getView(), ImageView.class, 0);
        String path = shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getCreatedFromPath();
        assertTrue(path, path.endsWith("setting/howto_reserve.png") || path.endsWith("setting/howto_timeline.png"));
    }

    @Test
    public void attributesScreenShowsTheAppsFieldsAndAlertsWhileRequiredOnesAreEmpty() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("users_property_on", "1")
                .put("users_property_require", "1").put("users_property_param1_name", "Area");
        RootActivityImpl activity = MemberJobsTest.launchFresh();
        // nothing in the app opens it (MemberFragment MEMBER_ID 2 is never made): opened as its navigation does
        StartSupport.open(activity, "move_attr");
        assertTrue(StartSupport.content(activity) instanceof MemberFragment);
        assertTrue(shown(activity).contains("Area"));

        find(StartSupport.content(activity).getView(), ImageButton.class, 0).performClick();
        StartSupport.settle();

        assertEquals(activity.getString(jp.gartador.copro.R.string.dialog_attribute_notenter), MemberJobsTest.lastAlert());
        assertFalse(StartSupport.server.requests().contains("api/user/regist/apps_id/" + StartSupport.APP_ID));
    }

    @Test
    public void attributeWithASingleOptionListsItToPick() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("users_property_on", "1")
                .put("users_property_param1_name", "Area").put("users_property_param1_values", "Tokyo");
        RootActivityImpl activity = MemberJobsTest.launchFresh();
        StartSupport.open(activity, "move_attr");
        // the field's value, after its name and its spinner: a tap lists the app's options
        for (View name : all(StartSupport.content(activity).getView(), TextView.class)) {
            if (((TextView) name).getText().toString().equals("Area")) {
                ViewGroup frame = (ViewGroup) name.getParent();
                frame.getChildAt(frame.indexOfChild(name) + 2).performClick();
                break;
            }
        }
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        StartSupport.settle();

        assertTrue(shown(activity).contains("Tokyo"));
    }

    @Test
    public void firstRunTutorialFollowsRegistrationAndItsSkipGoesHome() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("first_guide_on", "1");
        RootActivityImpl activity = MemberJobsTest.launchFresh();
        StartSupport.open(activity, "move_registration");
        find(StartSupport.content(activity).getView(), ImageButton.class, 0).performClick();
        StartSupport.settle();

        GuideFragment guide = (GuideFragment) StartSupport.content(activity);
        assertEquals(0, guide.getGuideId());
        find(guide.getView(), ImageButton.class, 0).performClick();
        StartSupport.settle();

        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }

    private static List<View> all(View root, Class<?> type) {
        List<View> views = new ArrayList<View>();
        collect(root, type, views);
        return views;
    }
}

package jp.gartador.copro.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.fragment.MemberCardFragment2;
import jp.gartador.copro.fragment.registration.RegistrationFragment2;
import jp.gartador.copro.fragment.transfer.TransferFragment;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.server.LocalServer;
import jp.gartador.copro.server.MemberRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The member jobs through the start and the local server. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    @After
    public void stopServer() {
        LocalServer.stopRunning();
    }

    /**
     * A fresh install started to its first screen (the preferences singleton and the member data
     * an earlier test's process would not have kept, dropped); RootActivityImpl.onLog hides the
     * keyboard through the focused view, which a phone's window has and Robolectric's has not.
     */
    public static RootActivityImpl launchFresh() throws Exception {
        StartSupport.dropPreferences();
        RootActivityImpl activity = StartSupport.launch("ja");
        return activity;
    }

    /** Joins the app just opened by its welcome: its register button, then the registration's. */
    public static void joinByWelcome(RootActivityImpl activity) throws Exception {
        ((ViewGroup) StartSupport.content(activity).getView().findViewById(R.id.registrationView)).getChildAt(1).performClick();
        StartSupport.settle();
        find(StartSupport.content(activity).getView(), ImageButton.class, 0).performClick();
        StartSupport.settle();
    }

    private static String userId() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserId(StartSupport.APP_ID);
    }

    public static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static List<String> shown(RootActivityImpl activity) {
        return texts(StartSupport.content(activity).getView(), new ArrayList<String>());
    }

    /** The message of the last alert shown (the loading spinner is an AlertDialog too). */
    static String lastAlert() {
        String message = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)) {
                message = shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return message;
    }

    public static <T extends View> T find(View root, Class<T> type, int index) {
        List<View> all = new ArrayList<View>();
        collect(root, type, all);
        return type.cast(all.get(index));
    }

    public static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    @Test
    public void registeringGivesANumberTheMemberCardShows() throws Exception {
        StartSupport.startServer();
        RootActivityImpl activity = launchFresh();
        StartSupport.open(activity, "move_registration");
        Fragment registration = StartSupport.content(activity);
        assertTrue(registration instanceof RegistrationFragment2);
        pickBirthday(((RegistrationFragment2) registration).birthBox, 1990, 4, 12);

        find(registration.getView(), ImageButton.class, 0).performClick();
        StartSupport.settle();

        assertTrue(StartSupport.server.requests().contains("api/user/regist/apps_id/" + StartSupport.APP_ID));
        assertEquals("2", RootActivityImpl.userInfo.getUserId());
        StartSupport.tapDrawer(activity, "MEMBER");
        assertTrue(StartSupport.content(activity) instanceof MemberCardFragment2);
        assertTrue(shown(activity).contains("0000002"));
        // the server keeps the birthday the screen sent with the registration
        assertEquals("1990/5/12", MemberRoutes.params(StartSupport.server, "2").getString("USER_BIRTHDAY"));
    }

    /** Taps {@code box}, picks the date in BirthdayDialogFragment, presses OK and confirms. */
    public static void pickBirthday(View box, int year, int month, int day) throws Exception {
        box.performClick();
        StartSupport.settle();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.date_picker)).updateDate(year, month, day);
        find(picker.findViewById(R.id.layout_dialog_frame), android.widget.Button.class, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
    }

    @Test
    public void registeringWithARequiredFieldEmptyAlertsThenFinishesOnceTheNameAndBirthdayAreGiven() throws Exception {
        StartSupport.startServer().app().getJSONObject("apps").put("users_property_require", "1");
        RootActivityImpl activity = launchFresh();
        StartSupport.open(activity, "move_registration");
        RegistrationFragment2 registration = (RegistrationFragment2) StartSupport.content(activity);
        ImageButton register = find(registration.getView(), ImageButton.class, 0);

        register.performClick();
        StartSupport.settle();

        assertEquals(activity.getString(R.string.dialog_attribute_notenter), lastAlert());
        assertFalse(StartSupport.server.requests().contains("api/user/regist/apps_id/" + StartSupport.APP_ID));
        assertEquals("", userId());
        assertTrue(register.isClickable()); // the user can tap it again

        EditText name = find(registration.getView(), EditText.class, 0);
        assertTrue(name.isShown());
        name.setText("Shiro");
        pickBirthday(registration.birthBox, 1990, 4, 12);
        register.performClick();
        StartSupport.settle();

        assertEquals("2", RootActivityImpl.userInfo.getUserId());
        assertEquals("Shiro", MemberRoutes.params(StartSupport.server, "2").getString("USER_NAME"));
        // the member card shows the name just given
        StartSupport.tapDrawer(activity, "MEMBER");
        assertTrue(shown(activity).contains("Shiro"));
    }

    /** Types the member number and the transfer code on the transfer screen and sends them. */
    private static void transfer(RootActivityImpl activity, String number, String code) throws Exception {
        StartSupport.open(activity, "move_transfer");
        View screen = StartSupport.content(activity).getView();
        assertTrue(StartSupport.content(activity) instanceof TransferFragment);
        find(screen, EditText.class, 0).setText(number);
        find(screen, EditText.class, 1).setText(code);
        find(screen, android.widget.Button.class, 0).performClick();
        StartSupport.settle();
    }

    @Test
    public void transferCodeMovesTheMemberToThisInstall() throws Exception {
        StartSupport.startServer();
        RootActivityImpl activity = launchFresh();

        transfer(activity, "0000001", "482913");

        assertEquals("1", String.valueOf(Integer.parseInt(userId())));
        StartSupport.tapDrawer(activity, "MEMBER");
        assertTrue(shown(activity).contains("Hanako"));
        assertTrue(shown(activity).contains("0000001"));
    }

    @Test
    public void wrongTransferCodeIsRefused() throws Exception {
        StartSupport.startServer();
        RootActivityImpl activity = launchFresh();

        transfer(activity, "0000001", "111111");

        assertEquals(activity.getString(R.string.dialog_transfer_error), lastAlert());
        assertEquals("", userId());
    }

    @Test
    public void memberCardShowsRankNameAndNumber() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();

        StartSupport.tapDrawer(activity, "MEMBER");

        List<String> texts = shown(activity);
        assertTrue(texts.contains(activity.getString(R.string.bronze)));
        assertTrue(texts.contains("Hanako"));
        assertTrue(texts.contains("0000001"));
    }

    /** The last view of {@code type} on the screen that listens to clicks, clicked. */
    private static void clickLast(RootActivityImpl activity, Class<? extends View> type) throws Exception {
        List<View> all = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), type, all);
        View last = null;
        for (View view : all) if (view.hasOnClickListeners()) last = view;
        last.performClick();
        StartSupport.settle();
    }

    @Test
    public void transferCodeIsShownAndReissued() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.open(activity, "move_settingtrans");
        assertTrue(shown(activity).contains("0000001"));
        assertTrue(shown(activity).contains("482913"));

        StartSupport.open(activity, "move_changetrans");
        find(StartSupport.content(activity).getView(), EditText.class, 0).setText("735146");
        clickLast(activity, android.widget.Button.class);

        // back on the screen that shows the code, read again from the server
        assertEquals("735146", RootActivityImpl.userInfo.getTransferCode());
        StartSupport.open(activity, "move_settingtrans");
        assertTrue(shown(activity).contains("735146"));
    }

    @Test
    public void reissuedTransferCodeOfAWrongLengthIsRefused() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.open(activity, "move_changetrans");
        find(StartSupport.content(activity).getView(), EditText.class, 0).setText("12345");
        int before = StartSupport.server.requests().size();

        clickLast(activity, android.widget.Button.class);

        assertEquals(activity.getString(R.string.dialog_change_code_error), lastAlert());
        assertEquals(before, StartSupport.server.requests().size());
        assertEquals("482913", RootActivityImpl.userInfo.getTransferCode());
    }

    @Test
    public void memberBarcodeEnteredByHandIsAddedToTheCard() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapDrawer(activity, "MEMBER");
        StartSupport.open(activity, "move_member_barcode");
        find(StartSupport.content(activity).getView(), EditText.class, 0).setText("4901234567894");

        clickLast(activity, android.widget.ImageView.class);

        assertTrue(StartSupport.content(activity) instanceof MemberCardFragment2);
        assertEquals("4901234567894", RootActivityImpl.userInfo.getMembershipNumber());
        assertTrue(shown(activity).contains("4901234567894"));
    }

    @Test
    public void memberBarcodeLeftEmptyIsRefused() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapDrawer(activity, "MEMBER");
        StartSupport.open(activity, "move_member_barcode");
        int before = StartSupport.server.requests().size();

        clickLast(activity, android.widget.ImageView.class);

        assertEquals(activity.getString(R.string.dialog_error_input), lastAlert());
        assertEquals(before, StartSupport.server.requests().size());
    }

    /** The BarCodeCameraFragment the member card opened, its scanner's callback given a result. */
    private static void scan(RootActivityImpl activity, String text, com.google.zxing.BarcodeFormat format)
            throws Exception {
        jp.gartador.copro.fragment.g.BarCodeCameraFragment camera = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof jp.gartador.copro.fragment.g.BarCodeCameraFragment) {
                camera = (jp.gartador.copro.fragment.g.BarCodeCameraFragment) fragment;
            }
        }
        com.journeyapps.barcodescanner.DecoratedBarcodeView scanner = camera.getView()
                .findViewById(R.id.zxing_barcode_scanner);
        java.lang.reflect.Field field = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        com.journeyapps.barcodescanner.BarcodeCallback callback =
                (com.journeyapps.barcodescanner.BarcodeCallback) field.get(scanner.getBarcodeView());
        callback.barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(
                new com.google.zxing.Result(text, null, null, format), null));
        StartSupport.settle();
    }

    @Test
    public void memberBarcodeScannedByCameraIsAddedAndOtherFormatsIgnored() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapDrawer(activity, "MEMBER");
        StartSupport.open(activity, "move_barcode");
        int before = StartSupport.server.requests().size();

        // the app reads CODE_128 (R.string.barcode_type 0): a UPC-A code is not taken
        scan(activity, "490123456789", com.google.zxing.BarcodeFormat.UPC_A);
        assertEquals(before, StartSupport.server.requests().size());

        scan(activity, "M-2026-0042", com.google.zxing.BarcodeFormat.CODE_128);
        assertEquals("M-2026-0042", RootActivityImpl.userInfo.getMembershipNumber());
        assertTrue(StartSupport.content(activity) instanceof MemberCardFragment2);
        assertTrue(shown(activity).contains("M-2026-0042"));
    }

    @Test
    public void pushTurnedOffInSettingsIsKeptByTheServer() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapTab(activity, 4);
        android.widget.SeekBar toggle = find(StartSupport.content(activity).getView(), android.widget.SeekBar.class, 0);

        toggle.setProgress(0);
        shadowOf(toggle).getOnSeekBarChangeListener().onStopTrackingTouch(toggle);
        StartSupport.settle();
        StartSupport.close();
        StartSupport.launch("ja");

        assertFalse(RootActivityImpl.userInfo.isPushMessageOn());
    }

    @Test
    public void faqOpensItsAnswerAndLicencesShowTheirTexts() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapTab(activity, 4);
        StartSupport.tapSettingsRow(activity, R.string.setting_table_faq);
        String answer = activity.getString(R.string.faq_spec_text);
        View question = null;
        List<View> cells = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), View.class, cells);
        for (View cell : cells) if (question == null && cell.hasOnClickListeners()) question = cell;
        assertFalse(shown(activity).contains(answer) && visible(activity, answer));

        question.performClick();
        assertTrue(visible(activity, answer));

        activity.onBackPressed();
        StartSupport.settle();
        StartSupport.tapSettingsRow(activity, R.string.app_license);
        assertTrue(shown(activity).contains("zxing"));
    }

    private static boolean visible(RootActivityImpl activity, String text) {
        List<View> all = new ArrayList<View>();
        collect(StartSupport.content(activity).getView(), TextView.class, all);
        for (View view : all) {
            if (((TextView) view).getText().toString().equals(text) && view.isShown()) return true;
        }
        return false;
    }

    @Test
    public void tutorialFromSettingsPagesThroughAndCloses() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();
        StartSupport.tapTab(activity, 4);
        // the settings list the tutorial only with first_guide_on, which no seeded app has: opened as its row does
        StartSupport.open(activity, "move_guide");
        View guide = StartSupport.content(activity).getView();
        assertTrue(StartSupport.content(activity) instanceof jp.gartador.copro.fragment.GuideFragment);
        assertEquals(4, find(guide, android.support.v4.view.ViewPager.class, 0).getAdapter().getCount());

        find(guide, ImageButton.class, 0).performClick();
        StartSupport.settle();

        assertTrue(StartSupport.content(activity) instanceof jp.gartador.copro.fragment.SettingFragment);
    }

    /** Types the card number on the card-number screen (reached from the drawer) and sends it with Enter. */
    private static void enterCardNumber(RootActivityImpl activity, String number) throws Exception {
        StartSupport.tapDrawer(activity, "MEMBER");
        activity.onLog("NavigationFragment", "move_member_card", null);
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof jp.gartador.copro.fragment.MemberCardFragment);
        EditText field = find(StartSupport.content(activity).getView(), EditText.class, 0);
        field.setText(number);
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        StartSupport.settle();
    }

    @Test
    public void cardNumberEnteredIsKeptByTheServerAndShownOnTheCard() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();

        enterCardNumber(activity, "20261218");

        assertTrue(StartSupport.content(activity) instanceof MemberCardFragment2);
        assertTrue(shown(activity).contains("20261218"));
        StartSupport.close();
        StartSupport.launch("ja");
        assertEquals("20261218", RootActivityImpl.userInfo.getMembershipNumber());
    }

    @Test
    public void cardNumberAnotherMemberHoldsIsRefusedAsADuplicate() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();

        // member 5 of member-seed.json holds this card
        enterCardNumber(activity, "4900000000017");

        assertEquals(activity.getString(R.string.dialog_members_duplicate_error), lastAlert());
        assertEquals("", RootActivityImpl.userInfo.getMembershipNumber());
        assertFalse(MemberRoutes.params(StartSupport.server, StartSupport.MEMBER_ID).has("membership_number"));
    }

    @Test
    public void cardNumberLongerThanTwentyDigitsIsCut() throws Exception {
        RootActivityImpl activity = StartSupport.startApp();

        enterCardNumber(activity, "1234567890123456789012345");

        assertEquals("12345678901234567890", RootActivityImpl.userInfo.getMembershipNumber());
    }
}

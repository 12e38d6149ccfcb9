package jp.gartador.copro.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import jp.gartador.copro.R;
import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.StartSupport;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.fragment.StampFragment;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.fragment.g.QRCodeCameraFragment;
import jp.gartador.copro.server.LocalServer;
import jp.gartador.copro.server.RewardsRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.nortadex.server.EchossServer;

/** The stamp card and QR stamps. */
@RunWith(RobolectricTestRunner.class)
public class StampsTest extends RewardsSupport {

    /** Opens the stamp tab of the footer (the seed's third tab). */
    static StampFragment openStamps(RootActivityImpl activity) throws InterruptedException {
        CouponsTest.click(((ViewGroup) activity.findViewById(R.id.access_frame)).getChildAt(0));
        return (StampFragment) StartSupport.content(activity);
    }

    /** Opens the QR reader and lets its scanner read {@code text}, through the scanner's callback. */
    static void scan(RootActivityImpl activity, String text) throws Exception {
        StartSupport.open(activity, "move_qrcode");
        QRCodeCameraFragment camera = (QRCodeCameraFragment) StartSupport.content(activity);
        BarcodeView view = ((DecoratedBarcodeView) camera.getView().findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        StartSupport.settle();
    }

    @Test
    public void theCardShowsTheMembersStampsAndAQrCodeAddsOne() throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.server);

        openStamps(activity);
        assertEquals(3, RootActivityImpl.menuStateHolder.getAuthorCount());
        assertEquals("3", RootActivityImpl.dataLoader.getQuantity());
        assertEquals("25", RootActivityImpl.menuStateHolder.getCapacity());

        scan(activity, "1.1");
        assertEquals(4, rewards.count(StartSupport.MEMBER_ID));
        assertEquals(4, RootActivityImpl.menuStateHolder.getAuthorCount());
        assertTrue(StartSupport.content(activity) instanceof StampFragment);
        // a card not yet full asks for no coupon
        assertFalse(StartSupport.server.requests().contains("api/stamp/coupon/apps_id/" + StartSupport.APP_ID));
    }

    /** The card open when the activity is re-created (a turn of the phone): the app starts again to its home screen. */
    @Test
    public void theCardOpenWhenTheActivityIsRecreated() throws Exception {
        openStamps(CouponsTest.start());
        RootActivityImpl activity = StartSupport.controller.recreate().get();
        StartSupport.settle();
        assertTrue(StartSupport.content(activity) instanceof TopFragment);
    }

    /** An expired QR code, and a once-only one read a second time, are refused. */
    @Test
    public void expiredAndUsedOnceOnlyQrCodesAreRefused() throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.server);
        openStamps(activity);

        scan(activity, "1.2");
        assertEquals(activity.getString(R.string.dialog_qrcode_expired_error), CouponsTest.lastMessage());
        assertEquals(3, rewards.count(StartSupport.MEMBER_ID));

        scan(activity, "1.3");
        CouponsTest.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        scan(activity, "1.3");
        assertEquals(activity.getString(R.string.dialog_qrcode_used_error), CouponsTest.lastMessage());
        assertEquals(5, rewards.count(StartSupport.MEMBER_ID));
    }

    @Test
    public void aFullCardTurnsIntoACoupon() throws Exception {
        RootActivityImpl activity = CouponsTest.start();
        RewardsRoutes rewards = RewardsRoutes.of(StartSupport.server);
        rewards.addStamps(StartSupport.MEMBER_ID, 21);
        openStamps(activity);

        scan(activity, "1.1");

        assertEquals(0, rewards.count(StartSupport.MEMBER_ID));
        assertTrue(rewards.coupon(1001) != null);
        assertEquals(4, RootActivityImpl.couponData.getCoupons().size());
    }

    @Test
    public void theTouchDeviceStartsTheNecSessionAndTheStampSdkRefuses() throws Exception {
        EchossServer echoss = new EchossServer();
        System.setProperty("echosdk.base_url", echoss.baseUrl());
        System.setProperty("necstamp.endpoint_url", "https://127.0.0.1:" + LocalServer.PORT + "/app/EG1200.action");
        try {
            StartSupport.signedPhone();
            RootActivityImpl activity = StartSupport.startApp();
            // app 113, whose settings turn the touch stamp on (nec_flag, nec_code)
            StartSupport.switchApp(activity, "113", true);

            openStamps(activity);

            // NECStampManager's session at the stamp endpoint: a customer id, then a number
            SharedPreferences prefs = activity.getSharedPreferences(
                    AppConfig.getInstance().getPrefKey() + "_" + activity.appId, Context.MODE_PRIVATE);
            assertTrue(prefs.getString("CUSTMER_NO", "").startsWith("N-C-"));
            // the SDK's authorisation server lists no app, and the screen shows the refusal
            assertFalse(echoss.authRequests.isEmpty());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed EchosSDK Initialization!\n[A002]"));
        } finally {
            echoss.stop();
            System.clearProperty("echosdk.base_url");
            System.clearProperty("necstamp.endpoint_url");
        }
    }
}

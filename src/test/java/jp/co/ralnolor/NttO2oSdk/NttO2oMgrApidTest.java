package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;
import jp.co.ralnolor.server.NttO2oServer;

@RunWith(RobolectricTestRunner.class)
public class NttO2oMgrApidTest {

    private static ApidInfo[] sync(Context context) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<ApidInfo[]> result = new AtomicReference<>();
        NttO2oMgrApid.getApidListFromNetwork(context, new NttO2oMgrApid.NetworkDataListner() {
            @Override
            public void OnStart() {
            }

            @Override
            public void OnSuccess(ApidInfo[] apidInfo) {
                result.set(apidInfo);
                done.countDown();
            }

            @Override
            public void OnFailure(Throwable e) {
                done.countDown();
            }
        });
        SdkTestSupport.await(done);
        return result.get();
    }

    @Test
    public void syncsShopWifiDataAndLooksAccessPointsUp() throws Exception {
        NttO2oServer server = SdkTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        NttO2oUtil.initialize(context);
        SdkTestSupport.register(context);
        server.putShop(new NttO2oServer.Shop(101, "AP-101", "HIKARI_SPOT", "aa:bb:cc:00:01:01", 0, "", 35.68, 139.76, 5, true));
        server.putShop(new NttO2oServer.Shop(102, "AP-102", "CafeNet", "aa:bb:cc:00:01:02", 3, "secret", 35.69, 139.70, 1, false));

        assertEquals(2, sync(context).length);
        assertEquals(102, ShopDataManager.getApidByBssid(context, "aa:bb:cc:00:01:02").ID);
        ApidInfo[] bySsid = ShopDataManager.getApidListBySsid(context, "HIKARI_SPOT");
        assertEquals(1, bySsid.length);
        assertEquals("AP-101", bySsid[0].NTTShopID);
        assertTrue(AppPrefs.getFletsSsidList(context).contains("HIKARI_SPOT"));

        // a shop the server deleted leaves the database at the next sync
        server.deleteShop(102);
        assertEquals(1, sync(context).length);
        assertNull(ShopDataManager.getApidByBssid(context, "aa:bb:cc:00:01:02"));
    }

    @Test
    public void locationLookupWithoutShopTableReportsFailure() throws Exception {
        SdkTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        NttO2oUtil.initialize(context);
        WifiDbHelper helper = new WifiDbHelper(context);
        helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context)).execSQL("DROP TABLE apid_table");
        helper.close();

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        NttO2oMgrApid.requestLocation(context, "101", new NttO2oMgrApid.LocationResultListner() {
            @Override
            public void OnSuccess(LocationInfo[] locationInfo) {
                done.countDown();
            }

            @Override
            public void OnFailure(Throwable e) {
                failure.set(e);
                done.countDown();
            }
        });
        SdkTestSupport.await(done);
        assertNotNull(failure.get());
    }
}

package jp.gartador.copro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XML replies of the app's server read by the config/ parsers. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsersTest {

    /** USER_CHECK_REQUEST: a taken transfer code comes back as a record; IMAGE_REGIST: the new id. */
    @Test
    public void responseParserCollectsRecordsAndTheLastId() throws Exception {
        ResponseParser taken = new ResponseParser();
        taken.parse("<root><resource><id>5</id><name>TRANSFER_CODE</name><value>482913</value></resource></root>", false);
        assertEquals("482913", taken.getValues().get("5").get("TRANSFER_CODE"));

        ResponseParser free = new ResponseParser();
        free.parse("<root></root>", false);
        assertTrue(free.getValues().isEmpty());

        ResponseParser image = new ResponseParser();
        image.parse("<root>\n  <id>42</id>\n</root>");
        assertEquals("42", image.getLastId());
        assertFalse(image.hasError());
    }

    /** MOVE_USER_CHECK_REQUEST reads with the date check: a record sent twice with the same times counts once. */
    @Test
    public void theDateCheckCountsARecordSentTwiceOnce() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            String record = "<resource><id>%d</id><users_id>5</users_id><name>TRANSFER_CODE</name><value>482913</value>"
                    + "<created>2024-05-01 10:00:00</created><modified>2024-05-01 10:00:00</modified></resource>";
            ResponseParser check = new ResponseParser();
            check.parse("<root>" + String.format(record, 5) + String.format(record, 6) + "</root>", true);
            assertEquals(1, check.getValues().size());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void errorsAndMaintenanceAreSeen() throws Exception {
        ResponseParser failed = new ResponseParser();
        failed.parse("<root><error>user not found</error></root>");
        assertTrue(failed.hasError());
        assertEquals("user not found", failed.getResult());

        ErrorResponse maintenance = new ErrorResponse();
        maintenance.parse("<root><maintenance_flg>1</maintenance_flg><maintenance_text>Back at 10:00</maintenance_text></root>");
        assertTrue(maintenance.isMaintenance());
        assertEquals("Back at 10:00", maintenance.getMaintenanceText());

        ErrorResponse normal = new ErrorResponse();
        normal.parse("<root><maintenance_flg>0</maintenance_flg></root>");
        assertFalse(normal.isMaintenance());
    }

    /** FAVORITE_REQUEST: one record per favourite shop. */
    @Test
    public void favoriteShops() throws Exception {
        FavoriteResponse favorites = new FavoriteResponse();
        favorites.parse("<root><resource><id>1</id><shops_id>3</shops_id><shop_name>Ekimae</shop_name></resource>"
                + "<resource><id>2</id><shops_id>7</shops_id><shop_name>Honten</shop_name></resource></root>");
        assertEquals(2, favorites.getShops().size());
        assertEquals(7, favorites.getShops().get(1).getShopsId());
        assertEquals("[3, 7]", favorites.getShopIds().toString());
    }

    /** LIST_SHOP_CODE / LOAD_MORE_APP: apps of the directory and the paging. */
    @Test
    public void shopDirectoryPage() throws Exception {
        ShopAppInfoList list = new ShopAppInfoList();
        list.parse("<root><paginator><current>1</current><next>2</next></paginator>"
                + "<list><resource><id>13</id><app_name>Cafe</app_name><shops_id>367</shops_id>"
                + "<shop_code>a483k003</shop_code><distance>866.5</distance></resource>"
                + "<resource><id>14</id><app_name>Books</app_name></resource></list></root>");
        assertEquals(2, list.getApps().size());
        assertEquals("Cafe", list.getApps().get(0).getAppName());
        assertEquals("a483k003", list.getApps().get(0).getShopCode());
        assertEquals(14, list.getApps().get(1).getId());
        assertEquals(2, list.getNextPage());
    }

    /** STAMP_QUANTITY */
    @Test
    public void stampQuantity() throws Exception {
        PurchaseResult result = new PurchaseResult();
        result.parse("<root><result>1</result><quantity>8</quantity></root>");
        assertEquals("8", result.getQuantity());
    }
}

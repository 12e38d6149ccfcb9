/*
 * Wraps app settings kept in SharedPreferences behind typed getters and setters, reached through
 * one shared instance. Every accessor shown reads or writes the prefs1 file. Most keys are a fixed
 * prefix followed by a caller-supplied token, so each token keeps its own set of values, and a few
 * keys have no suffix and are global. Each setter commits synchronously and discards the result,
 * and each getter returns a fixed default when its key is absent. A setter and its getter must use
 * the same literal key, or stored values are no longer found.
 */
package jp.gartador.copro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provide suitable methods for storing information for later retrieval
 */

public class AppPreferences {
    //Objectを保持するのための変数
    private static AppPreferences instance;
    private SharedPreferences prefs;
    private SharedPreferences prefs1;


    /**
     * Names of the two preference files; changing either one points at a different file, and
     * values saved under the old name are no longer seen.
     */
    private String prefsName = "screenmanager_play";
    private String prefsName1 = "screenmanager_play1";
    private Context context;
    //他クラスでのインスタンス作成不可
    private AppPreferences(Context context) {
        //設定の読み書き設定情報をContextから取得
        //PRIVATEモードで開く(他のアプリからはアクセス不可)
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // prefs1 backs every getter and setter below.
        prefs1 = context.getSharedPreferences(prefsName1, Context.MODE_PRIVATE);
        this.context = context;
    }

    //シングルトンパターンのため生成専用メソッド
    public static AppPreferences getInstance(Context context) {
        // Creates the instance lazily on the first call; the Context passed then is the one kept,
        // and the Context of any later call is ignored.
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void setId(int i) {
        // Stored without a token suffix, so it is one global value; getId returns 1 when nothing
        // has been stored.
        prefs1.edit().putInt("id",i).commit();
    }

    public int getId() {
        return prefs1.getInt("id",1);
    }

    public void setShopId(String token, String id) {
        // The key is the prefix joined directly to the token, e.g. token "abc" is stored under
        // "shop_idabc" with no separator.
        prefs1.edit().putString("shop_id"+token,id).commit();
    }

    public String getShopId(String token) {
        return prefs1.getString("shop_id"+token,"");
    }

    public void setPageId(String token, int id) {
        prefs1.edit().putInt("PageID"+token,id).commit();
    }

    public int getPageId(String token) {
        // Returns 0 when no page id is stored for the token.
        return prefs1.getInt("PageID"+token,0);
    }

    public void setNewsId(String token,String id) {
        prefs1.edit().putString("NewsID"+token,id).commit();
    }

    public String getNewsId(String token) {
        // The default is the text "null", not a Java null, so an absent value must be detected by
        // comparing strings; the ticket and coupon getters below do the same.
        return prefs1.getString("NewsID"+token,"null");
    }

    public void setTicketId(String token,String id) {
        prefs1.edit().putString("TicketID"+token,id).commit();
    }

    public String getTicketId(String token) {
        return prefs1.getString("TicketID"+token,"null");
    }

    public void setCouponId(String token,String id) {
        prefs1.edit().putString("CouponID"+token,id).commit();
    }

    public String getCouponId(String token) {
        return prefs1.getString("CouponID"+token,"null");
    }
    public void setTimeApp(String token,long id) {
        prefs1.edit().putLong("TimeApp"+token,id).commit();
    }

    public long getTimeApp(String token) {
        // Returns 1, not 0, when nothing is stored for the token.
        return prefs1.getLong("TimeApp"+token,1);
    }
    public void setThemeColor(String token,String id) {
        prefs1.edit().putString("ThemeColor"+token,id).commit();
    }

    public String getThemeColor(String token) {
        // Returns an empty string when the token has no theme color stored.
        return prefs1.getString("ThemeColor"+token,"");
    }
    public void setThemeId(String token,String id) {
        prefs1.edit().putString("ThemeID"+token,id).commit();
    }

    public String getThemeId(String token) {
        return prefs1.getString("ThemeID"+token,"");
    }
    public void setUserId(String token,String id) {
        prefs1.edit().putString("UserID"+token,id).commit();
    }

    public String getUserId(String token) {
        return prefs1.getString("UserID"+token,"");
    }
    public void setBeaconUuid(String token,String id) {
        prefs1.edit().putString("BeaconUUID"+token,id).commit();
    }

    public String getBeaconUuid(String token) {
        return prefs1.getString("BeaconUUID"+token,"");
    }
    public void setBeaconMajor(String token,String id) {
        prefs1.edit().putString("BeaconMAJOR"+token,id).commit();
    }

    public String getBeaconMajor(String token) {
        return prefs1.getString("BeaconMAJOR"+token,"");
    }
    public void setPointSystem(String token,boolean id) {
        // Boolean flags stored per token; each one reads back false until it is set.
        prefs1.edit().putBoolean("Point_System"+token,id).commit();
    }

    public boolean isPointSystem(String token) {
        return prefs1.getBoolean("Point_System"+token,false);
    }
    public void setFuturePay(String token,boolean id) {
        prefs1.edit().putBoolean("FuturePay"+token,id).commit();
    }

    public boolean isFuturePay(String token) {
        return prefs1.getBoolean("FuturePay"+token,false);
    }
    public void setTicket(String token,boolean id) {
        prefs1.edit().putBoolean("Ticket"+token,id).commit();
    }

    public boolean isTicket(String token) {
        return prefs1.getBoolean("Ticket"+token,false);
    }
    public void setDrawer(String token,String id) {
        prefs1.edit().putString("Drawer"+token,id).commit();
    }

    public String getDrawer(String token) {
        return prefs1.getString("Drawer"+token,"");
    }
    public void setRemoveFolder(String token, boolean id) {
        prefs1.edit().putBoolean("RemoveFolder"+token,id).commit();
    }

    public boolean isRemoveFolder(String token) {
        return prefs1.getBoolean("RemoveFolder"+token,false);
    }
    public void setFinishDownload(String token, boolean id) {
        prefs1.edit().putBoolean("FinishDownload"+token,id).commit();
    }

    public boolean isFinishDownload(String token) {
        return prefs1.getBoolean("FinishDownload"+token,false);
    }

    public void setDownloadSuccess(String token, boolean id) {
        prefs1.edit().putBoolean("DownloadSuccess"+token,id).commit();
    }

    public void setLanguage(String token,String id) {
        // setLanguage and getLanguage share the key literal "lanugage", so both must change
        // together or saved values are no longer found.
        prefs1.edit().putString("lanugage"+token, id).commit();
    }

    public String getLanguage(String token) {
        return prefs1.getString("lanugage"+token, "");
    }

    public void setStartActivitySuccess(boolean id) {
        // A global flag with no token suffix.
        prefs1.edit().putBoolean("StartActivitySuccess",id).commit();
    }

    public boolean isStartActivitySuccess() {
        return prefs1.getBoolean("StartActivitySuccess",false);
    }

    public void setVersionApp(String token,String id) {
        prefs1.edit().putString("version_app"+token, id).commit();
    }

    public String getVersionApp(String token) {
        // The app version strings default to "1.0", while the server version strings below default
        // to an empty string.
        return prefs1.getString("version_app"+token, "1.0");
    }

    public void setVersionServer(String token,String id) {
        prefs1.edit().putString("version_server"+token, id).commit();
    }

    public String getVersionServer(String token) {
        return prefs1.getString("version_server"+token, "");
    }
    public void setVersionThemeApp(String token,String id) {
        prefs1.edit().putString("version_theme_app"+token, id).commit();
    }

    public String getVersionThemeApp(String token) {
        return prefs1.getString("version_theme_app"+token, "1.0");
    }
    public void setVersionThemeServer(String token,String id) {
        prefs1.edit().putString("version_theme_server"+token, id).commit();
    }

    public String getVersionThemeServer(String token) {
        return prefs1.getString("version_theme_server"+token, "");
    }

    public void setGender(String token,String id) {
        prefs1.edit().putString("Gender"+token, id).commit();
    }

    public String getGender(String token) {
        // Gender, age, work and address each default to the text "1" when unset.
        return prefs1.getString("Gender"+token, "1");
    }

    public void setAge(String token,String id) {
        prefs1.edit().putString("Age"+token, id).commit();
    }

    public String getAge(String token) {
        return prefs1.getString("Age"+token, "1");
    }
    public void setWork(String token,String id) {
        prefs1.edit().putString("Work"+token, id).commit();
    }

    public String getWork(String token) {
        return prefs1.getString("Work"+token, "1");
    }
    public void setAddress(String token,String id) {
        prefs1.edit().putString("Address"+token, id).commit();
    }

    public String getAddress(String token) {
        return prefs1.getString("Address"+token, "1");
    }
    public void setDeviceFcm(String id) {
        prefs1.edit().putString("Device_FCM", id).commit();
        // Also kept in memory so that getDeviceFcm can fall back to it.
        deviceFcm = id;
    }

    private String deviceFcm = "";
    public String getDeviceFcm() {
        // Returns the stored value when it is non-empty; otherwise it returns the in-memory value
        // from the last setDeviceFcm call in this process, or an empty string if there was none.
        if(prefs1.getString("Device_FCM", "").equals("")) return deviceFcm;
        return prefs1.getString("Device_FCM", "");
    }
    public void setImageSetting(String token,String id) {
        prefs1.edit().putString("Image_Setting"+token, id).commit();
    }

    public String getImageSetting(String token) {
        return prefs1.getString("Image_Setting"+token, "");
    }

    public void setCardNumber(String token,String id) {
        // Four separate card-number slots per token, each under its own key and each defaulting to
        // an empty string.
        prefs1.edit().putString("CardNumber"+token, id).commit();
    }

    public String getCardNumber(String token) {
        return prefs1.getString("CardNumber"+token, "");
    }
    public void setCardNumber2(String token,String id) {
        prefs1.edit().putString("CardNumber2"+token, id).commit();
    }

    public String getCardNumber2(String token) {
        return prefs1.getString("CardNumber2"+token, "");
    }
    public void setCardNumber3(String token,String id) {
        prefs1.edit().putString("CardNumber3"+token, id).commit();
    }

    public String getCardNumber3(String token) {
        return prefs1.getString("CardNumber3"+token, "");
    }
    public void setCardNumber4(String token,String id) {
        prefs1.edit().putString("CardNumber4"+token, id).commit();
    }

    public String getCardNumber4(String token) {
        return prefs1.getString("CardNumber4"+token, "");
    }
    public void setArrayUser(String id) {
        // A global value, not per token; the string is stored as given.
        prefs1.edit().putString("Array_User", id).commit();
    }

    public String getArrayUser() {
        return prefs1.getString("Array_User", "");
    }

    public void setImageOmise(String id) {
        prefs1.edit().putString("Image_Omise", id).commit();
    }

    public String getImageOmise() {
        return prefs1.getString("Image_Omise", "");
    }
    public void setArrayShop(String id) {
        prefs1.edit().putString("Array_Shop", id).commit();
    }

    public String getArrayShop() {
        return prefs1.getString("Array_Shop", "");
    }
    public void setListSortedDataId(String id) {
        prefs1.edit().putString("list_sorted_data_id", id).commit();
    }

    public String getListSortedDataId() {
        return prefs1.getString("list_sorted_data_id", "");
    }

    public void setImageUpload(String token) {
        // The token argument here is the value stored under the fixed key "ImageUpload", not a key
        // suffix; the same holds for the title and URL setters below.
        prefs1.edit().putString("ImageUpload", token).commit();
    }

    public String getImageUpload() {
        return prefs1.getString("ImageUpload", "");
    }

    public void setZuttorideToken(String token, String id) {
        prefs1.edit().putString("ZuttorideToken"+token, id).commit();
    }

    public String getZuttorideToken(String token) {
        return prefs1.getString("ZuttorideToken"+token, "");
    }
    public void setZuttorideTitle(String token) {
        // The setter and the getter share the key literal "ZuttorideTtitle" and must match it
        // exactly.
        prefs1.edit().putString("ZuttorideTtitle", token).commit();
    }

    public String getZuttorideTitle() {
        return prefs1.getString("ZuttorideTtitle", "");
    }
    public void setUrlFolder(String token) {
        prefs1.edit().putString("urlFolder", token).commit();
    }

    public void setUrlCommon(String token) {
        prefs1.edit().putString("urlCommon", token).commit();
    }

    public String getUrlCommon() {
        return prefs1.getString("urlCommon", "");
    }

    public void setUrlTemplate(String token) {
        prefs1.edit().putString("urlTemplate", token).commit();
    }

    public String getUrlTemplate() {
        return prefs1.getString("urlTemplate", "");
    }

    public void setUrlTemplateCommon(String token) {
        prefs1.edit().putString("urlTemplateCommon", token).commit();
    }

    public void setUrlCommonCommon(String token) {
        prefs1.edit().putString("urlCommonCommon", token).commit();
    }

    public String getUrlTemplateCommon() {
        return prefs1.getString("urlTemplateCommon", "");
    }

    public String getUrlCommonCommon() {
        return prefs1.getString("urlCommonCommon", "");
    }

    public boolean isOnPush(int id) {
        // Keyed by an int id rather than a token, e.g. id 5 reads "OnPush5"; returns false when
        // unset.
        return prefs1.getBoolean("OnPush"+id, false);
    }

    public void setOnPush(int id, boolean aBoolean) {

        prefs1.edit().putBoolean("OnPush"+id, aBoolean).commit();
    }

    public void setRetryMessage(String token, String id) {
        prefs1.edit().putString("retry_message"+token, id).commit();
    }

    public void setNumberRetry(String token, int pos) {
        prefs1.edit().putInt("number_retry"+token, pos).commit();
    }

    public int getNumberRetry(String token) {
        // Defaults to 3 when no retry count is stored for the token.
        return prefs1.getInt("number_retry"+token, 3);
    }

    public void setOpenAppIdOmise(boolean id) {
        // A global flag; the setter and the getter share the key "setOpenAppIDOmise".
        prefs1.edit().putBoolean("setOpenAppIDOmise",id).commit();
    }

    public boolean isOpenAppIdOmise() {
        return prefs1.getBoolean("setOpenAppIDOmise",false);
    }

    public void setOpenPop(String token, boolean id) {
        prefs1.edit().putBoolean("OpenPOP"+token,id).commit();
    }

    public boolean isOpenPop(String token) {
        return prefs1.getBoolean("OpenPOP"+token,false);
    }

    public String getAuthToken(String token) {
        // Returns an empty string when no auth token is stored for the given token.
        return prefs1.getString("auth_token"+token,"");
    }

    public void setAuthToken(String token,String id) {
        // Written with commit like the other setters, so the value is on disk by the time this
        // returns unless the write fails.
        prefs1.edit().putString("auth_token"+token,id).commit();
    }

}

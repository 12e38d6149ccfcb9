/*
 * Provides process-wide, read-only access to app settings held as one JSON object with sections
 * "API", "CONTAINER_SETTING", "APP_BASE", "GOOGLE", "TWITTER" and "ZUTTORIDE". The JSON text is
 * obtained once through CryptoHelper.readEncryptedData and parsed in loadConfig when initialize
 * first runs. After that, each getter walks two levels (section, then key) and returns the value.
 * Each getter turns a missing section, missing key or uncoercible value into a fixed fallback
 * rather than an exception. initialize must run before getInstance is used, because getInstance
 * does not create the object itself.
 */
package jp.gartador.copro.config;

import android.content.Context;

import java.io.IOException;

import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.common.method.CryptoHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper: a single instance is created by initialize and shared through the static
 * field; all getters read the same parsed settings object.
 */
public class AppConfig {

    /**
     * Stays null until initialize runs, so getInstance returns null before that point.
     */
    private static AppConfig instance;
    /**
     * Parsed configuration root; set only by loadConfig and left unchanged (null on first load)
     * when loading throws.
     */
    private JSONObject settings;

    /**
     * Creates nothing; callers get null if initialize has not been called yet.
     */
    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Only the first call builds and loads the instance; later calls are no-ops even with a
     * different Context, so settings are read at most once through this path.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new AppConfig();
            // The instance is assigned before loading, so it is already visible through
            // getInstance even if loadConfig then fails and settings stays null.
            instance.loadConfig(context);
        }
    }

    /**
     * Shared pattern for the "API" getters: getJSONObject fails if the section is absent and
     * getString fails if the key is absent. Both cases throw JSONException and end in the same
     * fallback.
     */
    public String getAppsRequest() {
        try {
            return settings.getJSONObject("API").getString("apps_request");
        } catch (JSONException e) {
            // An empty string here means the "API" section or the "apps_request" key was not
            // found. Callers cannot tell this apart from a configured empty value.
            return "";
        }
    }

    public String getUserRequest() {
        try {
            return settings.getJSONObject("API").getString("user_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserCheckRequest() {
        try {
            return settings.getJSONObject("API").getString("user_check_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserUpdateRequest() {
        try {
            return settings.getJSONObject("API").getString("user_update_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getImageRegist() {
        try {
            return settings.getJSONObject("API").getString("image_regist");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getImageRequest() {
        try {
            return settings.getJSONObject("API").getString("image_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getStampRequest() {
        try {
            return settings.getJSONObject("API").getString("stamp_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getStampAddRequest() {
        try {
            return settings.getJSONObject("API").getString("stamp_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getStampCouponRequest() {
        try {
            return settings.getJSONObject("API").getString("stamp_coupon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Reads key "reserve_request". The method name and JSON key are kept in step by hand, so
     * renaming one does not rename the other.
     */
    public String getReserveRequest() {
        try {
            return settings.getJSONObject("API").getString("reserve_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getReserveAddRequest() {
        try {
            return settings.getJSONObject("API").getString("reserve_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTimelineRequest() {
        try {
            return settings.getJSONObject("API").getString("timeline_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTimelineAddRequest() {
        try {
            return settings.getJSONObject("API").getString("timeline_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getNewsRequest() {
        try {
            return settings.getJSONObject("API").getString("news_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getNewsReadRequest() {
        try {
            return settings.getJSONObject("API").getString("news_read_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * With settings {"API":{}} this throws at getString and returns "". With settings {} it throws
     * one step earlier, at getJSONObject, with the same result.
     */
    public String getMenuRequest() {
        try {
            return settings.getJSONObject("API").getString("menu_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponAddRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponUseRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_use_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCouponScratchRequest() {
        try {
            return settings.getJSONObject("API").getString("coupon_scratch_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Favorite-related keys are "favorite_request", "favorite_regist_request" and
     * "favorite_delete_request", all read from the same "API" section.
     */
    public String getFavoriteRequest() {
        try {
            return settings.getJSONObject("API").getString("favorite_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getFavoriteRegistRequest() {
        try {
            return settings.getJSONObject("API").getString("favorite_regist_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getFavoriteDeleteRequest() {
        try {
            return settings.getJSONObject("API").getString("favorite_delete_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBeaconRequest() {
        try {
            return settings.getJSONObject("API").getString("beacon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBeaconAdRequest() {
        try {
            return settings.getJSONObject("API").getString("beacon_ad_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUpdateLanguage() {
        try {
            return settings.getJSONObject("API").getString("update_language");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getQrcodeCheck() {
        try {
            return settings.getJSONObject("API").getString("qrcode_check");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Unlike most getters here, the key is not derived from the method name: this reads
     * "get_point".
     */
    public String getPoint() {
        try {
            return settings.getJSONObject("API").getString("get_point");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTicketRequest() {
        try {
            return settings.getJSONObject("API").getString("ticket_request");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTicketReadRequest() {
        try {
            return settings.getJSONObject("API").getString("ticket_read_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Android's org.json getString coerces non-string values, so a number stored under
     * "futurepay_api" comes back as its text form instead of falling back to "".
     */
    public String getFuturepayApi() {
        try {
            return settings.getJSONObject("API").getString("futurepay_api");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getFuturepayApiRegist() {
        try {
            return settings.getJSONObject("API").getString("futurepay_api_regist");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getSearchAppOmise() {
        try {
            return settings.getJSONObject("API").getString("search_app_omise");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getConfigBase() {
        try {
            return settings.getJSONObject("API").getString("config_base");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserUnread() {
        try {
            return settings.getJSONObject("API").getString("user_unread");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getBeaconNoticeRequest() {
        try {
            return settings.getJSONObject("API").getString("beacon_notice_request");
        } catch (JSONException e) {
            return "";
        }
    }

// ===================  CTC   ========================
    public String getCtcBase() {
        // The CTC getters that follow use the same "API" section as the others, distinguished only
        // by the "ctc_" key prefix; there is no separate CTC section.
        try {
            return settings.getJSONObject("API").getString("ctc_base");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCtcDeviceAuth() {
        try {
            return settings.getJSONObject("API").getString("ctc_device_auth");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCtcMembersAuth() {
        try {
            return settings.getJSONObject("API").getString("ctc_members_auth");
        } catch (JSONException e) {
            return "";
        }
    }


    public String getCtcLinksCard() {
        try {
            return settings.getJSONObject("API").getString("ctc_links_card");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCtcLinksNews() {
        try {
            return settings.getJSONObject("API").getString("ctc_links_news");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCtcAmount() {
        try {
            return settings.getJSONObject("API").getString("ctc_amount");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCtcForgetPassword() {
        try {
            return settings.getJSONObject("API").getString("ctc_forget_password");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCtcEfiendsRegist() {
        try {
            return settings.getJSONObject("API").getString("ctc_efiends_regist");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getCtcRequestCode() {
        try {
            return settings.getJSONObject("API").getString("ctc_request_code");
        } catch (JSONException e) {
            return "";
        }
    }
// ===================================================== @  CTC   ========================

    public String getStampQuantity() {
        // Returns the value as text even though the key name suggests a count. Numeric parsing, if
        // any, is up to the caller.
        try {
            return settings.getJSONObject("API").getString("stamp_quantity");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * getInt on Android's org.json also accepts a numeric string such as "3" and returns 3. A
     * non-numeric value such as "abc" throws JSONException and yields 0.
     */
    public int getContainer() {
        try {
            return settings.getJSONObject("CONTAINER_SETTING").getInt("container");
        } catch (JSONException e) {
            // Zero is both the fallback and a possible configured value, so callers cannot use it
            // to detect a missing setting.
            return 0;
        }
    }

    /**
     * Both exception types are swallowed, so failure leaves settings untouched and is signalled
     * only by the getters returning their fallbacks. The getters catch only JSONException, so they
     * rely on a successful first load.
     */
    public void loadConfig(Context context) {
        try {

            // The asset is addressed as folder "data" and file "data.dat", passed as separate
            // arguments to AppUtils.readAssetText.
            AppUtils.readAssetText(context, "data",
                    "data.dat");

            // The text passed on to the parser comes from CryptoHelper.readEncryptedData, which
            // gets only the Context. An IOException from it skips parsing entirely.
            String json = CryptoHelper.readEncryptedData(context);

            // JSONObject requires the text to be a JSON object. Text starting with "[" or any
            // malformed text throws JSONException and leaves settings unassigned.
            settings = new JSONObject(json);

        } catch (IOException | JSONException e) {
        }
    }

    /**
     * Reads from the "CONTAINER_SETTING" section, the same section getContainer reads its int
     * from.
     */
    public String getContainerAppId() {
        try {
            return settings.getJSONObject("CONTAINER_SETTING").getString("container_app_id");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * getConfigKey and getConfigIv read sibling keys "config_key" and "config_iv" from
     * "CONTAINER_SETTING" and return them as plain strings.
     */
    public String getConfigKey() {
        try {
            return settings.getJSONObject("CONTAINER_SETTING").getString("config_key");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getConfigIv() {
        try {
            return settings.getJSONObject("CONTAINER_SETTING").getString("config_iv");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The "APP_BASE" getters for user_id, user_pass, pref_key and zip_password fall back to null
     * rather than "", so callers must null-check them.
     */
    public String getUserId() {
        try {
            return settings.getJSONObject("APP_BASE").getString("user_id");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getUserPass() {
        try {
            return settings.getJSONObject("APP_BASE").getString("user_pass");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getPrefKey() {
        try {
            return settings.getJSONObject("APP_BASE").getString("pref_key");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getZipPassword() {
        try {
            return settings.getJSONObject("APP_BASE").getString("zip_password");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same "APP_BASE" section, but the fallback here is "" rather than null; the key
     * "registration_ID" is case-sensitive.
     */
    public String getRegistrationId() {
        try {
            return settings.getJSONObject("APP_BASE").getString("registration_ID");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns a boxed Boolean, and the fallback false is autoboxed. Android's org.json getBoolean
     * also accepts the strings "true" and "false".
     */
    public Boolean getAnalyticsOptIn() {
        try {
            return settings.getJSONObject("GOOGLE").getBoolean("ANALITICS_OPT");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getAnalytics() {
        try {
            return settings.getJSONObject("GOOGLE").getString("ANALITICS");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Keys in the "GOOGLE" and "TWITTER" sections are upper-case ("KEY", "SECRET"), and JSON
     * lookups are case-sensitive.
     */
    public String getTwitterKey() {
        try {
            return settings.getJSONObject("TWITTER").getString("KEY");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getTwitterSecret() {
        try {
            return settings.getJSONObject("TWITTER").getString("SECRET");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Reads from the "ZUTTORIDE" section. The user id and pass fall back to "" here, unlike the
     * null fallbacks in "APP_BASE".
     */
    public String getZuttorideUserId() {
        try {
            return settings.getJSONObject("ZUTTORIDE").getString("zuttoride_user_id");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getZuttorideUserPass() {
        try {
            return settings.getJSONObject("ZUTTORIDE").getString("zuttoride_user_pass");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * "base_url" is read from the same "API" section as the request keys. Nothing in this class
     * joins it to the other values.
     */
    public String getBaseUrl() {
        try {
            return settings.getJSONObject("API").getString("base_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The key is "get_language", while getUpdateLanguage and getDownloadLanguage read other keys
     * in the same section.
     */
    public String getLanguage() {
        try {
            return settings.getJSONObject("API").getString("get_language");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getRetryDownload() {
        try {
            return settings.getJSONObject("API").getString("get_retry_download");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getThemeId() {
        try {
            return settings.getJSONObject("API").getString("get_theme_id");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getVersionUpdate() {
        try {
            return settings.getJSONObject("API").getString("get_version_update");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The lookup key is spelled "download_laguage" and must match the JSON exactly for a non-empty
     * result.
     */
    public String getDownloadLanguage() {
        try {
            return settings.getJSONObject("API").getString("download_laguage");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getDownloadTemplateUpdate() {
        try {
            return settings.getJSONObject("API").getString("download_template_update");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getDownloadCommon() {
        try {
            return settings.getJSONObject("API").getString("download_common");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getUserRegistUrl() {
        try {
            return settings.getJSONObject("API").getString("user_regist_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Last "API" getter; like the others it returns "" when "basis_request" is absent.
     */
    public String getBasisRequest() {
        try {
            return settings.getJSONObject("API").getString("basis_request");
        } catch (JSONException e) {
            return "";
        }
    }

}

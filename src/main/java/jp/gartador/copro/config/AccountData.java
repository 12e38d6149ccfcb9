package jp.gartador.copro.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's settings file app_setting_<appId>.dat (JSON, after AesFileDecryptor), read by
 * RootActivityImpl.loadAppSettings. Each member is the key of the same name in snake case
 * (e.g. getLastUrl2 = "last_url2", footerOverride = "footer_override"); "value" is the app
 * version on the server (AppVersionChecker), "footer" holds the five footer-tab definitions, "drawer" the side-menu entries (DrawerMenuView).
 * A missing key leaves "" (false, null for the lists).
 */
public class AccountData {
    public boolean defaultLayout;
    public boolean appReadyFlag;
    public boolean webFullScreen;
    public boolean webFooterVisible;
    public boolean topAlignedOverride;
    public boolean footerOverride;
    public String footerTab1 = "";
    public String footerTab2 = "";
    public String footerTab3 = "";
    public String footerTab4 = "";
    public String footerTab5 = "";
    public String mailAddress = "";
    public String mailBody = "";
    public JSONArray memberUrls;
    public JSONArray keywords;
    public JSONArray drawer;
    public boolean showRule;
    public boolean showPrivacy;
    public boolean workEnabled;
    public boolean useBackEnabled;
    public String topButtonType1 = "";
    public String topButtonType2 = "";
    public String topButtonType3 = "";
    public String topButtonType4 = "";
    public String topButtonType5 = "";
    public String lineButtonAppId = "";
    public String lineUrl = "";
    public String noBranchListAppId = "";
    public String faqUrl = "";
    public String howtoUrl = "";
    private String value = "";
    private String aboutText = "";
    private String accessToken = "";
    private String activeAppId = "";
    private String appUrl = "";
    private String authAppId = "";
    private String avatarUrl = "";
    private String bannerUrl = "";
    private String beaconKey = "";
    private String birthday = "";
    private String callTimeoutSeconds = "";
    private String changedDeviceKey = "";
    private String colorCode = "";
    private String connectedAppId = "";
    private String contactUrl = "";
    private String couponCode = "";
    private String currentTab = "0";
    private String deepLinkUrl = "";
    private String deviceId = "";
    private String emailAddress = "";
    private String errorCode = "";
    private String errorMessage = "";
    private String eventId = "";
    private String expandedAppId = "";
    private String filterCategory = "";
    private String fontSize = "";
    private String iconUrl = "";
    private String id = "";
    private String languageCode = "";
    private String lastTitle = "";
    private String lastUrl = "";
    private String lastUrl2 = "";
    private String lastUrl3 = "";
    private String memberCode = "";
    private String memberPathFirst = "";
    private String memberPathOne = "";
    private String memberPathSecond = "";
    private String memberPathThird = "";
    private String mobileUrl = "";
    private String newsId = "";
    private String nextScreen = "";
    private String nickname = "";
    private String noticeUrl = "";
    private String pageTitle = "";
    private String pageUrl = "";
    private String passwordHash = "";
    private String paused2Key = "";
    private String phoneNumber = "";
    private String postalCode = "";
    private String prefArea = "";
    private String prefCity = "";
    private String privacyUrl = "";
    private String pushToken = "";
    private String refreshToken = "";
    private String regionCode = "";
    private String reserveDate = "";
    private String searchKeyword = "";
    private String searchQuery = "";
    private String selectedId = "";
    private String sessionCookie = "";
    private String shareText = "";
    private String shareUrl = "";
    private String shopId = "";
    private String shopUrl = "";
    private String sortKey = "";
    private String sortOrder = "";
    private String startupParam = "";
    private String termsUrl = "";
    private String userEmail = "";
    private String userName = "";
    private String userToken = "";
    private String userType = "";
    private boolean backEnabled;
    private boolean gmoCheckin;
    private boolean locationEnabled;
    private boolean networkAvailable;
    private boolean paused;
    private boolean splashShown;
    private boolean tokenValid;

    public void parse(JSONObject json) {
        defaultLayout = json.optBoolean("default_layout");
        appReadyFlag = json.optBoolean("app_ready_flag");
        webFullScreen = json.optBoolean("web_full_screen");
        webFooterVisible = json.optBoolean("web_footer_visible");
        topAlignedOverride = json.optBoolean("top_aligned_override");
        footerOverride = json.optBoolean("footer_override");
        JSONArray footer = json.optJSONArray("footer");
        footerTab1 = footer == null ? "" : footer.optString(0);
        footerTab2 = footer == null ? "" : footer.optString(1);
        footerTab3 = footer == null ? "" : footer.optString(2);
        footerTab4 = footer == null ? "" : footer.optString(3);
        footerTab5 = footer == null ? "" : footer.optString(4);
        mailAddress = json.optString("mail_address");
        mailBody = json.optString("mail_body");
        memberUrls = json.optJSONArray("member_urls");
        keywords = json.optJSONArray("keywords");
        drawer = json.optJSONArray("drawer");
        showRule = json.optBoolean("show_rule");
        showPrivacy = json.optBoolean("show_privacy");
        workEnabled = json.optBoolean("work_enabled");
        useBackEnabled = json.optBoolean("use_back_enabled");
        topButtonType1 = json.optString("top_button_type_1");
        topButtonType2 = json.optString("top_button_type_2");
        topButtonType3 = json.optString("top_button_type_3");
        topButtonType4 = json.optString("top_button_type_4");
        topButtonType5 = json.optString("top_button_type_5");
        lineButtonAppId = json.optString("line_button_app_id");
        lineUrl = json.optString("line_url");
        noBranchListAppId = json.optString("no_branch_list_app_id");
        faqUrl = json.optString("faq_url");
        howtoUrl = json.optString("howto_url");
        value = json.optString("value");
        aboutText = json.optString("about_text");
        accessToken = json.optString("access_token");
        activeAppId = json.optString("active_app_id");
        appUrl = json.optString("app_url");
        authAppId = json.optString("auth_app_id");
        avatarUrl = json.optString("avatar_url");
        bannerUrl = json.optString("banner_url");
        beaconKey = json.optString("beacon_key");
        birthday = json.optString("birthday");
        callTimeoutSeconds = json.optString("call_timeout_seconds");
        changedDeviceKey = json.optString("changed_device_key");
        colorCode = json.optString("color_code");
        connectedAppId = json.optString("connected_app_id");
        contactUrl = json.optString("contact_url");
        couponCode = json.optString("coupon_code");
        currentTab = json.optString("current_tab", "0");
        deepLinkUrl = json.optString("deep_link_url");
        deviceId = json.optString("device_id");
        emailAddress = json.optString("email_address");
        errorCode = json.optString("error_code");
        errorMessage = json.optString("error_message");
        eventId = json.optString("event_id");
        expandedAppId = json.optString("expanded_app_id");
        filterCategory = json.optString("filter_category");
        fontSize = json.optString("font_size");
        iconUrl = json.optString("icon_url");
        id = json.optString("id");
        languageCode = json.optString("language_code");
        lastTitle = json.optString("last_title");
        lastUrl = json.optString("last_url");
        lastUrl2 = json.optString("last_url_2");
        lastUrl3 = json.optString("last_url_3");
        memberCode = json.optString("member_code");
        memberPathFirst = json.optString("member_path_first");
        memberPathOne = json.optString("member_path_one");
        memberPathSecond = json.optString("member_path_second");
        memberPathThird = json.optString("member_path_third");
        mobileUrl = json.optString("mobile_url");
        newsId = json.optString("news_id");
        nextScreen = json.optString("next_screen");
        nickname = json.optString("nickname");
        noticeUrl = json.optString("notice_url");
        pageTitle = json.optString("page_title");
        pageUrl = json.optString("page_url");
        passwordHash = json.optString("password_hash");
        paused2Key = json.optString("paused_2_key");
        phoneNumber = json.optString("phone_number");
        postalCode = json.optString("postal_code");
        prefArea = json.optString("pref_area");
        prefCity = json.optString("pref_city");
        privacyUrl = json.optString("privacy_url");
        pushToken = json.optString("push_token");
        refreshToken = json.optString("refresh_token");
        regionCode = json.optString("region_code");
        reserveDate = json.optString("reserve_date");
        searchKeyword = json.optString("search_keyword");
        searchQuery = json.optString("search_query");
        selectedId = json.optString("selected_id");
        sessionCookie = json.optString("session_cookie");
        shareText = json.optString("share_text");
        shareUrl = json.optString("share_url");
        shopId = json.optString("shop_id");
        shopUrl = json.optString("shop_url");
        sortKey = json.optString("sort_key");
        sortOrder = json.optString("sort_order");
        startupParam = json.optString("startup_param");
        termsUrl = json.optString("terms_url");
        userEmail = json.optString("user_email");
        userName = json.optString("user_name");
        userToken = json.optString("user_token");
        userType = json.optString("user_type");
        backEnabled = json.optBoolean("back_enabled");
        gmoCheckin = json.optBoolean("gmo_checkin");
        locationEnabled = json.optBoolean("location_enabled");
        networkAvailable = json.optBoolean("network_available");
        paused = json.optBoolean("paused");
        splashShown = json.optBoolean("splash_shown");
        tokenValid = json.optBoolean("token_valid");
    }

    public String getValue() {
        return value;
    }

    public String getAboutText() {
        return aboutText;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getActiveAppId() {
        return activeAppId;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getAuthAppId() {
        return authAppId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBeaconKey() {
        return beaconKey;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCallTimeoutSeconds() {
        return callTimeoutSeconds;
    }

    public String getChangedDeviceKey() {
        return changedDeviceKey;
    }

    public String getColorCode() {
        return colorCode;
    }

    public String getConnectedAppId() {
        return connectedAppId;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getEventId() {
        return eventId;
    }

    public String getExpandedAppId() {
        return expandedAppId;
    }

    public String getFilterCategory() {
        return filterCategory;
    }

    public String getFontSize() {
        return fontSize;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLastTitle() {
        return lastTitle;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public String getLastUrl2() {
        return lastUrl2;
    }

    public String getLastUrl3() {
        return lastUrl3;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public String getMemberPathFirst() {
        return memberPathFirst;
    }

    public String getMemberPathOne() {
        return memberPathOne;
    }

    public String getMemberPathSecond() {
        return memberPathSecond;
    }

    public String getMemberPathThird() {
        return memberPathThird;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public String getNewsId() {
        return newsId;
    }

    public String getNextScreen() {
        return nextScreen;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getPaused2Key() {
        return paused2Key;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPrefArea() {
        return prefArea;
    }

    public String getPrefCity() {
        return prefCity;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getReserveDate() {
        return reserveDate;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public String getShareText() {
        return shareText;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getStartupParam() {
        return startupParam;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserToken() {
        return userToken;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    public boolean isGmoCheckin() {
        return gmoCheckin;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isSplashShown() {
        return splashShown;
    }

    public boolean isTokenValid() {
        return tokenValid;
    }

    public String getUserType() {
        return userType;
    }
}

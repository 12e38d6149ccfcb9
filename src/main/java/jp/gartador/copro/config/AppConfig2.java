/*
 * Holds per-app settings read from a resource configuration file, filled in through the parser
 * callbacks inherited from ResourceXmlParser. onResourceStart appends a blank TopImage or QrStamp
 * when a top_images or qr_stamps element begins, and onText then writes each key and value either
 * into a root-level field or into the most recently appended list entry, so an entry must be
 * opened before its values arrive. A few flags are also written through to AppPreferences under
 * the owning activity's appId. After parsing, callers can sort the top images, insert a check-in
 * tile, merge first-shop and QR stamp data, and read everything back through getters or the public
 * list fields.
 */
package jp.gartador.copro.config;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.xml.ResourceXmlParser;
import jp.gartador.copro.prefs.AppPreferences;

/**
 * Extends the resource parser so that the two overridden callbacks below receive every element
 * start and every text value of the configuration.
 */
public class AppConfig2 extends ResourceXmlParser {


    /**
     * One tile of the top image list; its setters are private, so only code inside AppConfig2 can
     * fill it, and sortOrder has no getter because SortOrderComparator reads the field directly.
     */
    public class TopImage {
        private int imageId;

        private String target;

        private String content;

        private String targetUrl;

        /**
         * Kept as the raw string from the file; SortOrderComparator parses it with
         * Integer.valueOf, so every entry being sorted needs a numeric value such as "3" or the
         * "-1" used for the check-in tile.
         */
        private String sortOrder;

        private void setImageId(final int imageId) {
            this.imageId = imageId;
        }

        private void setTarget(final String target) {
            this.target = target;
        }

        private void setSortOrder(final String sortOrder) {
            this.sortOrder = sortOrder;
        }

        private void setContent(final String content) {
            this.content = content;
        }

        private void setTargetUrl(final String targetUrl) {
            this.targetUrl = targetUrl;
        }

		/* getter */

        public String getTarget() {
            return this.target;
        }

        public int getImageId() {
            return this.imageId;
        }

        public String getContent() {
            return this.content;
        }

        public String getTargetUrl() {
            return this.targetUrl;
        }
    }

    /**
     * One QR stamp definition from the qr_stamps section; expiry dates are held both as parsed
     * Date values and as separate year, month and day strings exactly as they appeared in the
     * file.
     */
    public class QrStamp {
        private int id;

        private int appsId;

        private String title;

        private String quantity;

        private Date expirationDateFrom;

        private Date expirationDateTo;

        private boolean onetimeFlag;

        private boolean enabled;

        private int imageId;

        private Date created;

        private Date modified;

        private String expirationDateFromYear;

        private String expirationDateFromMonth;

        private String expirationDateFromDay;

        private String expirationDateToYear;

        private String expirationDateToMonth;

        private String expirationDateToDay;
		/* setter */

        public void setId(final int id) {
            this.id = id;
        }

        public void setAppsId(final int appsId) {
            this.appsId = appsId;
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        public void setQuantity(final String quantity) {
            this.quantity = quantity;
        }

        /**
         * Stores a copy so later changes to the caller's Date do not reach this stamp; a null
         * argument throws NullPointerException from getTime(). onText assigns the date fields
         * directly rather than through these setters.
         */
        public void setExpirationDateFrom(final Date expirationDateFrom) {
            this.expirationDateFrom = new Date(expirationDateFrom.getTime());
        }

        public void setExpirationDateTo(final Date expirationDateTo) {
            this.expirationDateTo = new Date(expirationDateTo.getTime());

        }

        public void setOnetimeFlag(final boolean onetimeFlag) {
            this.onetimeFlag = onetimeFlag;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public void setImageId(final int imageId) {
            this.imageId = imageId;
        }

        public void setCreated(final Date created) {
            this.created = new Date(created.getTime());
        }

        public void setModified(final Date modified) {
            this.modified = new Date(modified.getTime());
        }

        public void setExpirationDateFromYear(final String expirationDateFromYear) {
            this.expirationDateFromYear = expirationDateFromYear;
        }

        public void setExpirationDateFromMonth(final String expirationDateFromMonth) {
            this.expirationDateFromMonth = expirationDateFromMonth;
        }

        public void setExpirationDateFromDay(final String expirationDateFromDay) {
            this.expirationDateFromDay = expirationDateFromDay;
        }

        public void setExpirationDateToYear(final String expirationDateToYear) {
            this.expirationDateToYear = expirationDateToYear;
        }

        public void setExpirationDateToMonth(final String expirationDateToMonth) {
            this.expirationDateToMonth = expirationDateToMonth;
        }

        public void setExpirationDateToDay(final String expirationDateToDay) {
            this.expirationDateToDay = expirationDateToDay;
        }

        public int getId() {
            return this.id;
        }

        public int getImageId() {
            return this.imageId;
        }
    }

    AccountData dataLoader = null;

    /**
     * アプリデータの保存場所相対パス
     */
    public String appDataFolder = "AppData";

    /** App名 */
    private String appName = "";

    /** アプリケーションコンテキスト */
    private Context appContext = null;

    /** reserveがあるかどうか */
    private boolean reserveFlag;
    /** 予約URL */
    private String reserveUrl = "";
    /**
     * Telephone number for reservations; leaving it empty makes isTelEnabled return false.
     */
    private String reserveTel = "";
    private String introductionUrl = "";

    /**
     * Raw setting_header_image_files_id value; onText also saves it to AppPreferences for the
     * current appId.
     */
    private String headerImageFilesId;

    /** App使用前にユーザー情報登録を要求 */
    private boolean usersPropertyRequire = false;

    /** ユーザー情報登録を表示しない場合は false */
    private boolean usersPropertyOn = false;

    /** User情報のParam1の項目名 */
    private String usersPropertyParam1Name = "";

    /** User情報のParam2の項目名 */
    private String usersPropertyParam2Name = "";

    /**
     * Choice lists for the two user-property fields, split from comma-separated config values;
     * they stay null when the key is absent or its value is empty, so callers must handle null.
     */
    private ArrayList<String> usersPropertyParam1Values = null;
    private ArrayList<String> usersPropertyParam2Values = null;

    /** お気に入り店舗機能 */
    private boolean favoriteShopFlag;

    private ArrayList<String> extraList = null;

    private boolean paymentOn = false;
    private String shopLogo = "";
    private String shopLink = "";
    private boolean bizPaletteStoreOn = false;
    /** 獲得ポイント機能 */
    private boolean pointFlag = false;
    /** 獲得POINT表記数 */
    private String pointNumber = "";
    /** クーポンがあるかどうか */
    private boolean couponFlag;
    private String paymentUrl = "";
    private String paymentClientId = "";
    private String paymentClientSecret = "";
    private boolean introduceCoupon = false;
    private boolean necFlag;
    private boolean beaconStamp;
    private String necCode;
    private String necStamps;
    private int necStampImage;

    private boolean ticketFlag;

    private boolean orixFuturePayOn;

    /** 店舗メニュー表 電話注文ON(0:OFF 1:ON) */
    private boolean menuPhoneFlag;

    /**
     * Public and mutable; clearLists replaces these instances, so a reference taken earlier keeps
     * pointing at the old, emptied list.
     */
    public ArrayList<TopImage> topImages = new ArrayList<>();
    public ArrayList<QrStamp> qrStamps = new ArrayList<>();

    /** お気に入り店舗機能（カテゴリ単位） */
    private boolean favoriteShopCategoryFlag;
    private boolean introduction = false;
    private boolean ibeaconFlag = false;
    private int ibeaconStamps = 0;
    private String themeId = "";
    private String buttonId1 = "";
    private String buttonId2 = "";
    private boolean rankupStampOn = false;
    /**
     * Cache filled lazily by loadAppendUrls; an empty list counts as not yet loaded.
     */
    public ArrayList<String> appendUrls = new ArrayList<>();

    private boolean qrStampOn;
    private boolean shakeMotion = false;
    private String shakeMotionUrl;
    private boolean firstGuideOn;
    public boolean firstMemberOption;
    public boolean secondMemberOption;
    public boolean showContact;
    public int drawerImageType;
    private boolean reserveLocked;
    private String barcodePrefix = "";

	/*Activity===============================*/

    RootActivityImpl rootActivity = null;
    ShopAppInfoList screenSettings = new ShopAppInfoList();

    /*
     * コンストラクタ
     */
    public AppConfig2(Activity parentActivity) {
        // Uses the application context, which outlives the activity, for the AppPreferences
        // lookups made in onText.
        appContext = parentActivity.getApplicationContext();
        // The activity must be a RootActivityImpl, otherwise this cast throws ClassCastException;
        // onText later reads its appId when persisting flags.
        rootActivity = (RootActivityImpl) parentActivity;
        appContext.getResources();
    }

    public String getAppName() {
        return appName;
    }

    public boolean isReserveFlag() {
        return reserveFlag;
    }

    public String getReserveUrl() {
        return reserveUrl;
    }

    public String getReserveTel() {
        return reserveTel;
    }

    /** 電話予約: reserve_tel が設定されている */
    public boolean isTelEnabled() {
        // True for any non-null, non-empty string; a value made only of spaces still counts as
        // set.
        return reserveTel != null && !reserveTel.equals("");
    }

    public String getIntroductionUrl() {
        return introductionUrl;
    }

    public boolean isFavoriteShopCategoryFlag() { return favoriteShopCategoryFlag;  }


    public boolean isUsersPropertyOn(){return usersPropertyOn;}

    public boolean isUsersPropertyRequire(){return usersPropertyRequire;}

    public String getUsersPropertyParam1Name(){return usersPropertyParam1Name;}

    public String getUsersPropertyParam2Name(){return usersPropertyParam2Name;}

    public ArrayList<String> getUsersPropertyParam1Values(){return usersPropertyParam1Values;}

    public ArrayList<String> getUsersPropertyParam2Values(){return usersPropertyParam2Values;}

    public boolean isPaymentOn(){return paymentOn;}

    public String getPaymentUrl(){return paymentUrl;}

    public String getPaymentClientId(){return paymentClientId;}

    public String getPaymentClientSecret(){return paymentClientSecret;}

    /**
     * Category-level favorites win outright; otherwise shop favorites are reported only while user
     * properties are enabled. Example: category flag false, usersPropertyOn false and
     * favoriteShopFlag true gives false.
     */
    public boolean isFavoriteShopFlag() {
        //お気に入り機能がカテゴリー、店舗にあるので、カテゴリーがあるほうを優先
        if (this.favoriteShopCategoryFlag){
            return true;
        }
        if(!this.usersPropertyOn){
            return false;
        }
        return favoriteShopFlag;
    }

    public boolean isIntroduction() { return introduction;  }

    public boolean isIbeaconFlag() { return ibeaconFlag;  }

    public int getIbeaconStamps() { return ibeaconStamps;  }

    public String getThemeId() { return themeId;  }

    public String getButtonId1() { return buttonId1;  }

    public boolean isBizPaletteStoreOn() { return bizPaletteStoreOn;  }

    public boolean isPointFlag() { return pointFlag;  }

    public String getPointNumber() { return pointNumber;  }

    /**
     * Empties the old lists before dropping them, so a caller still holding the previous list from
     * getTopImages or getQrStamps sees it empty, then installs fresh lists so the parser callbacks
     * can append again.
     */
    public void clearLists(){

        if(topImages != null){
            topImages.clear();
            topImages = null;
        }
        topImages = new ArrayList<>();

        if(qrStamps != null){
            qrStamps.clear();
            qrStamps = null;
        }
        qrStamps = new ArrayList<>();

    }

    /**
     * チェックイン用の画像をトップ画像一覧の指定位置に追加
     *
     */
    public void addCheckInImage(FragmentActivity activity){
        activity.getResources();
        // The activity must be a RootActivityImpl; its sortKey becomes the tile content and its
        // filterCategory the insert position.
        RootActivityImpl impl = (RootActivityImpl) activity;

        String sortKey = impl.sortKey;
        // filterCategory must be a decimal string, otherwise Integer.valueOf throws
        // NumberFormatException here, which this method does not catch.
        int categoryIndex = Integer.valueOf(impl.filterCategory);

        // A synthetic tile: imageId -1 and sortOrder "-1" set it apart from file entries, and a
        // later sortTopImages call moves it ahead of every entry with a non-negative order.
        TopImage topImage = new TopImage();
        topImage.setImageId(-1);
        topImage.setContent(sortKey);
        topImage.setTarget("GMOCheckIn");
        topImage.setSortOrder("-1");

        // Indexes at or beyond the end append instead: with 3 images, index 3 or 5 lands at
        // position 3, while index 1 inserts at position 1 and shifts the rest right.
        if(topImages.size() <= categoryIndex) {
            topImages.add(topImage);
        }else{
            topImages.add(categoryIndex, topImage);
        }

    }

    /**
     * 要素の開始時に対応するリストへ新しい項目を追加
     *
     * @param resourceName
     *            要素名
     */
    @Override
    protected void onResourceStart(String resourceName) {

        // Each opening top_images or qr_stamps element gets a blank entry at the end of its list;
        // onText fills only the last entry, so one element's values must arrive before the next
        // element starts.
        if (resourceName.equals("top_images")) {
            topImages.add(new TopImage());
            return;
        }

        if (resourceName.equals("qr_stamps")) {
            qrStamps.add(new QrStamp());
            return;
        }
    }


    /**
     * コンフィグファイルから各種設定情報に変換
     *
     * @param resourcePath
     *            リソース（コンフィグファイル）path
     * @param keyName
     *            項目名
     * @param value
     *            項目値
     */
    @Override
    protected void onText(final String resourcePath, final String keyName,
                          final String value) {
        // Any exception thrown while handling a value, such as NumberFormatException from
        // Integer.valueOf, is caught and ignored, so that key keeps its previous value and this
        // call returns normally.
        try {
            final String ROOT_PATH = "root";
            final String TOP_IMAGE_PATH = "top_images";
            final String FIRST_SHOP_IMAGE_PATH = "first_shop";
            final String QR_STAMP_PATH = "qr_stamps";
            // Pattern for the created and modified timestamps, chosen from the default locale: a
            // locale string containing "ja", or equal to "zh_TW" or "yo", gives year-first, one
            // containing "th" or "vi" gives day-first, and all others month-first. Example: ja_JP
            // yields "yyyy-MM-dd HH:mm:ss".
            String usr_ymd_format = "MM-dd-yyyy HH:mm:ss";
            String default_locale = Locale.getDefault().toString();
            if (default_locale.contains("ja") || default_locale.equals("zh_TW") || default_locale.equals("yo")) {
                usr_ymd_format = "yyyy-MM-dd HH:mm:ss";
            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                usr_ymd_format = "dd-MM-yyyy HH:mm:ss";
            }

            // Root-level keys set single fields; a key not listed here falls through with no
            // effect.
            if (resourcePath.equals(ROOT_PATH)) {
                if (keyName.equals("app_name")) {
                    appName = value;
                } else if(keyName.equals("coupon")) {
                    // Numeric flag: any nonzero integer turns it on, and a non-numeric value
                    // throws into the catch below, leaving the previous value.
                    this.couponFlag = (Integer.valueOf(value)!=0);
                } else if(keyName.equals("reserve")){
                    this.reserveFlag = (Integer.valueOf(value)!=0);
                } else if(keyName.equals("reserve_url")){
                    this.reserveUrl = value;
                    if(!reserveUrl.contains("http"))
                        this.reserveUrl = "https://"+value;
                }else if(keyName.equals("reserve_tel")){
                    this.reserveTel = value;
                }else if(keyName.equals("introduction_url")){
                    this.introductionUrl = value;
                }else if(keyName.equals("users_property_on")){
                    // Unlike the other flags, every value except "0" enables this one, so "2"
                    // counts as on, while users_property_require just below accepts only "1".
                    this.usersPropertyOn =  !(value.equals("0"));
                }else if(keyName.equals("users_property_require")){
                    this.usersPropertyRequire =  value.equals("1");
                }else if(keyName.equals("users_property_param1_name")){
                    this.usersPropertyParam1Name = value;
                }else if(keyName.equals("users_property_param2_name")){
                    this.usersPropertyParam2Name = value;
                }else if(keyName.equals("users_property_param1_values")){
                    // An empty value leaves the list null rather than empty. Example: "S,M,L"
                    // becomes three entries; split drops trailing empty pieces, so "S,M," yields
                    // two.
                    if(!value.isEmpty()) {
                        String[] list = value.split(",");
                        this.usersPropertyParam1Values = new ArrayList<>(Arrays.asList(list));
                    }
                }else if(keyName.equals("users_property_param2_values")){
                    if(!value.isEmpty()) {
                        String[] list = value.split(",");
                        this.usersPropertyParam2Values = new ArrayList<>(Arrays.asList(list));
                    }
                }else if(keyName.equals("payment_on")){
                    this.paymentOn =  value.equals("1");
                }else if(keyName.equals("payment_url")){
                    this.paymentUrl = value;
                    // Same scheme rule as reserve_url above.
                    if(!paymentUrl.contains("http"))
                        this.paymentUrl = "https://"+value;
                }else if(keyName.equals("payment_client_id")){
                    this.paymentClientId = value;
                }else if(keyName.equals("payment_client_secret")){
                    this.paymentClientSecret = value;
                } else if (keyName.equals("favorite_shop_flag")) {
                    this.favoriteShopFlag = value.equals("1");
                }else if(keyName.equals("favorite_shop_category_flag")){
                    this.favoriteShopCategoryFlag = value.equals("1");
                }else if(keyName.equals("introduction")){
                    this.introduction = value.equals("1");
                }else if(keyName.equals("ibeacon_flag")){
                    this.ibeaconFlag = value.equals("1");
                }else if(keyName.equals("theme_id")){
                    themeId = value;
                }else if(keyName.equals("button_id1")){
                    buttonId1 = value;
                }else if(keyName.equals("button_id2")){
                    buttonId2 = value;
                }else if(keyName.equals("ibeacon_stamps")){
                    ibeaconStamps = Integer.valueOf(value);
                }else if(keyName.equals("rankup_stamp_on")){
                    // Only ever switches the flag on; a later "0" for this key does not turn it
                    // off again within this object.
                    if (value.equals("1"))
                        this.rankupStampOn = true;
                }else if(keyName.equals("biz_palette_store_on")){
                    this.bizPaletteStoreOn =  value.equals("1");
                }else if(keyName.equals("point_flag")){
                    this.pointFlag =  value.equals("1");
                    // Also persisted per app through AppPreferences, keyed by the root activity's
                    // appId; the ticket and future-pay flags below are persisted the same way.
                    AppPreferences.getInstance(appContext).setPointSystem(rootActivity.appId, pointFlag);
                }else if(keyName.equals("point_number")){
                    this.pointNumber = value;
                }else if(keyName.equals("nec_flag")){
                    this.necFlag = value.equals("1");
                }else if(keyName.equals("beacon_stamp")){
                    this.beaconStamp =  value.equals("1");
                }else if(keyName.equals("nec_code")){
                    this.necCode = value;
                }else if(keyName.equals("nec_stamp_image")){
                    this.necStampImage = Integer.valueOf(value);
                }else if(keyName.equals("nec_stamps")){
                    this.necStamps = value;
                }else if(keyName.equals("qr_stamp_on")){
                    this.qrStampOn =  value.equals("1");
                }else if(keyName.equals("setting_header_image_files_id")){
                    this.headerImageFilesId =  value;
                    AppPreferences preference = AppPreferences.getInstance(appContext);
                    // The header image setting is stored per appId as well, as the raw string.
                    preference.setImageSetting(rootActivity.appId, value);
                }else if(keyName.equals("ticket_flag")){
                    this.ticketFlag =  value.equals("1");
                    AppPreferences.getInstance(appContext).setTicket(rootActivity.appId, ticketFlag);
                }else if(keyName.equals("menu_phone_flag")){
                    this.menuPhoneFlag = value.equals("1");
                }else if(keyName.equals("orix_future_pay_on")){
                    this.orixFuturePayOn = value.equals("1");
                    AppPreferences.getInstance(appContext).setFuturePay(rootActivity.appId, orixFuturePayOn);
                }else if(keyName.equals("introduce_coupon")){
                    this.introduceCoupon =  value.equals("1");
                }else if(keyName.equals("is_shake_motion")){
                    this.shakeMotion =  value.equals("1");
                }else if(keyName.equals("shake_motion_url")){
                    this.shakeMotionUrl =  value;
                }else if(keyName.equals("first_guide_on")){
                    this.firstGuideOn = value.equals("1");
                }else if(keyName.equals("first_member_option")){
                    this.firstMemberOption = value.equals("1");
                }else if(keyName.equals("second_member_option")){
                    this.secondMemberOption = value.equals("1");
                }else if(keyName.equals("contact_on")){
                    this.showContact = value.equals("1");
                }else if(keyName.equals("drawer_image_type")){
                    // Parsed with Integer.valueOf; a non-numeric value keeps the earlier value, 0
                    // by default, because the exception is caught below.
                    drawerImageType = Integer.valueOf(value);
                }else if(keyName.equals("reserve_lock")){
                    this.reserveLocked = value.equals("1");
                }else if(keyName.equals("barcode_prefix")){
                    this.barcodePrefix = value;
                }


            } else if (resourcePath.equals(TOP_IMAGE_PATH)) {

                // Values seen before any top_images element has started are dropped.
                if(topImages.size() <= 0)
                    return;

                // Always writes into the most recently started entry.
                TopImage topImage = topImages.get(topImages.size() - 1);

                if (keyName.equals("image_id")) {
                    topImage.setImageId(Integer.valueOf(value));
                } else if (keyName.equals("content")) {
                    topImage.setContent(value);
                } else if (keyName.equals("target")) {
                    topImage.setTarget(value);
                } else if (keyName.equals("target_url")) {
                    topImage.setTargetUrl(value);
                } else if (keyName.equals("sort_order")) {
                    topImage.setSortOrder(value);
                }
            }else if(resourcePath.equals(FIRST_SHOP_IMAGE_PATH)){
                // Values read here can later be replaced by applyShopInfo.
                if (keyName.equals("logo")) {
                    this.shopLogo = value;
                } else if (keyName.equals("link")) {
                    this.shopLink = value;
                }

            } else if (resourcePath.equals(QR_STAMP_PATH)) {
                // QR stamp values seen before any qr_stamps element has started are dropped as
                // well.
                if(qrStamps.size() <= 0)
                    return;

                QrStamp qrStamp = qrStamps.get(qrStamps.size() - 1);
                if (keyName.equals("id")) {
                    qrStamp.setId(Integer.valueOf(value));
                } else if (keyName.equals("apps_id")) {
                    int aId = Integer.valueOf(value);
                    qrStamp.setAppsId(aId);
                }else if (keyName.equals("title")) {
                    qrStamp.setTitle(value);
                }else if (keyName.equals("quantity")) {
                    qrStamp.setQuantity(value);
                }else if (keyName.equals("onetime_flag")) {
                    boolean oneflag = value.equals("1");
                    qrStamp.setOnetimeFlag(oneflag);
                }else if (keyName.equals("expiration_date_from")) {
                    // Date-only pattern for expiry dates, picked from the default locale by the
                    // same rule as the timestamp pattern above but without the time part. Example:
                    // th_TH gives "dd-MM-yyyy".
                    String df = "MM-dd-yyyy";
                    String default_loc = Locale.getDefault().toString();
                    if (default_loc.contains("ja") || default_loc.equals("zh_TW") || default_loc.equals("yo")) {
                        df = "yyyy-MM-dd";
                    } else if (default_loc.contains("th") || default_loc.contains("vi")) {
                        df = "dd-MM-yyyy";
                    }
                    Date pdate = AppUtils.parseDate(value, df);
                    // Stored directly in the field rather than through setExpirationDateFrom, so
                    // whatever AppUtils.parseDate returns is kept as is.
                    qrStamp.expirationDateFrom = pdate;
                }else if (keyName.equals("expiration_date_to")) {
                    String df = "MM-dd-yyyy";
                    String default_loc = Locale.getDefault().toString();
                    if (default_loc.contains("ja") || default_loc.equals("zh_TW") || default_loc.equals("yo")) {
                        df = "yyyy-MM-dd";
                    } else if (default_loc.contains("th") || default_loc.contains("vi")) {
                        df = "dd-MM-yyyy";
                    }
                    final Date pdate = AppUtils.parseDate(value, df);
                    qrStamp.expirationDateTo = pdate;
                }else if (keyName.equals("image_id")) {
                    qrStamp.setImageId(Integer.valueOf(value));
                }else if (keyName.equals("enabled")) {
                    qrStamp.setEnabled(value.equals("1"));
                }else if (keyName.equals("created")) {
                    // Creation and modification times use the locale-dependent pattern with hours,
                    // minutes and seconds chosen at the top of this method.
                    String df = usr_ymd_format;
                    final Date pdate = AppUtils.parseDate(value, df);
                    qrStamp.created = pdate;
                }else if (keyName.equals("modified")) {
                    String df = usr_ymd_format;
                    final Date pdate = AppUtils.parseDate(value, df);
                    qrStamp.modified = pdate;
                }else if (keyName.equals("expiration_date_from_year")) {
                    qrStamp.setExpirationDateFromYear(value);
                }else if (keyName.equals("expiration_date_from_month")) {
                    qrStamp.setExpirationDateFromMonth(value);
                }else if (keyName.equals("expiration_date_from_day")) {
                    qrStamp.setExpirationDateFromDay(value);
                }else if (keyName.equals("expiration_date_to_year")) {
                    qrStamp.setExpirationDateToYear(value);
                }else if (keyName.equals("expiration_date_to_month")) {
                    qrStamp.setExpirationDateToMonth(value);
                }else if (keyName.equals("expiration_date_to_day")) {
                    qrStamp.setExpirationDateToDay(value);
                }

            }

        } catch (final Exception e) {

        }
    }

    /**
     * QrStampの更新
     *
     * @param  updateQrStamp    新しい値が設定されったQrStamp
     */
    public void updateQrStamp(QrStamp updateQrStamp) {
        // Matches by id and copies only title, quantity and imageId onto the first matching stamp;
        // dates and flags stay untouched, and an id with no match changes nothing.
        for(QrStamp qrStamp : this.qrStamps){
            if(updateQrStamp.id == qrStamp.id){
                qrStamp.title = updateQrStamp.title;
                qrStamp.quantity = updateQrStamp.quantity;
                qrStamp.imageId = updateQrStamp.imageId;
                break;
            }
        }
    }

    /**
     * first shopフラグを持つShopのロゴとリンクを設定
     *
     * @param  shopInfo    ShopInfo
     */
    public void applyShopInfo(ShopInfo shopInfo) {
        // Takes logo and link from the first shop whose first-shop flag is set, overwriting values
        // read from the first_shop section; with no such shop both fields stay as they were.
        for (ShopInfo shop : shopInfo.getShops()) {
            if(shop.getFirstShopFlag()){
                this.shopLogo = shop.getImageId();
                this.shopLink = shop.getTopImageLink();
                break;
            }
        }

    }

    public boolean isTicketFlag() {
        return ticketFlag;
    }

    public boolean isIntroduceCoupon() {
        return introduceCoupon;
    }

    public void sortTopImages(){
        // Fewer than two images need no sorting.
        if(topImages.size() > 1){
            SortOrderComparator compa = new SortOrderComparator(topImages);
            // Collections.sort is stable, so images with equal sortOrder keep their file order.
            // Example: orders 3, 1, 2 become 1, 2, 3.
            Collections.sort(topImages, compa);

        }
    }


    public ArrayList<String> loadAppendUrls(Context context) {
        // Null or empty counts as not loaded, so the asset is read on first use and again on each
        // call while it yields nothing.
        if(this.appendUrls == null || this.appendUrls.size() <= 0) {
            this.appendUrls = new ArrayList<>();
            try {
                // Reads the appendUrl asset text through AppUtils; each line becomes one entry,
                // String.split drops trailing empty lines, and an IOException leaves the list
                // empty without telling the caller.
                String strUrls = AppUtils.readAssetText(context, "pointsystem", "appendUrl");
                String[] stArray = strUrls.split("\n");
                for (int i = 0; i < stArray.length; i++)
                    this.appendUrls.add(stArray[i]);
            } catch (IOException e) {
            }
        }
        return this.appendUrls;
    }

    /**
     * Raw Comparator over TopImage; compare casts both arguments, so it works only on lists of
     * TopImage.
     */
    class SortOrderComparator implements Comparator {

        ArrayList<TopImage> items;

        public SortOrderComparator(ArrayList<TopImage> listArray){
            items = listArray;
        }

        /**
         * Returns sortOrder1 minus sortOrder2, which orders ascending: item1 "1" against item2 "4"
         * gives -3, so item1 comes first. Both values must parse as integers or Integer.valueOf
         * throws.
         */
        public int compareSortOrder(TopImage item1, TopImage item2) {
            int sortOrder2 = Integer.valueOf(item2.sortOrder);
            int sortOrder1 = Integer.valueOf(item1.sortOrder);
            int diff = sortOrder2 - sortOrder1;
            return -diff;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            TopImage item1 = (TopImage) lhs;
            TopImage item2 = (TopImage) rhs;
            return compareSortOrder(item1,item2);
        }
    }

    public String getHeaderImageFilesId() {
        return headerImageFilesId;
    }

    public boolean isQrStampOn() {
        return qrStampOn;
    }

    public boolean isOrixFuturePayOn() {
        return orixFuturePayOn;
    }

    public boolean isFirstGuideEnabled() {
        return firstGuideOn;
    }

    public boolean isReserveLocked() {
        return reserveLocked;
    }

    public String getBarcodePrefix() {
        return barcodePrefix;
    }

    public boolean isMenuPhoneFlag() {
        return menuPhoneFlag;
    }

    /**
     * Returns the live list, not a copy; changes made by callers affect later sorting and inserts.
     */
    public ArrayList<TopImage> getTopImages() {
        return topImages;
    }

    /**
     * Also the live list; updateQrStamp edits these same objects.
     */
    public ArrayList<QrStamp> getQrStamps() {
        return qrStamps;
    }

    public boolean isRankupStampOn() {
        return rankupStampOn;
    }

    public boolean isNecFlag() {
        return necFlag;
    }

    public boolean isBeaconStamp() {
        return beaconStamp;
    }

    public String getNecCode() {
        return necCode;
    }

    public String getNecStamps() {
        return necStamps;
    }

    public int getNecStampImage() {
        return necStampImage;
    }

    public String getButtonId2() {
        return buttonId2;
    }

    public boolean isShakeMotion() {
        return shakeMotion;
    }

    public String getShakeMotionUrl() {
        return shakeMotionUrl;
    }

    /**
     * Holds either the first_shop link from the config or the one set by applyShopInfo, whichever
     * was applied last.
     */
    public String getShopLink() {
        return shopLink;
    }
}

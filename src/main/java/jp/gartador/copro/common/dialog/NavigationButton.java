/*
 * Defines a Button that configures itself from a comma-separated navigation string and from
 * settings held by its owning RootActivityImpl. setNavigation drives the whole process in a fixed
 * order: parse the move target, rewrite it for per-app settings, resolve a destination string,
 * load icon bitmaps whose file names come from a page name, then pick left and right header button
 * types. These steps share state through the fields moveTarget, badgeType, locked, pageName and
 * target, and each step reads what earlier ones wrote, so the call order matters.
 * setStateDrawables is a second path that takes ready-made drawables instead of loading files.
 */
package jp.gartador.copro.common.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import java.io.File;

import jp.gartador.copro.RootActivityImpl;
import jp.gartador.copro.common.method.AppUtils;
import jp.gartador.copro.prefs.AppPreferences;

public class NavigationButton extends Button {
    /**
     * Badge for the current target. setNavigation resets it to BADGE_NONE, loadImages assigns one
     * for stamp, history, news, coupon, ticket, MOVE_M3M and MOVE_M5M, and adjustMoveTarget clears
     * it when it rewrites a target.
     */
    public BadgeType badgeType;
    public enum BadgeType {
        BADGE_NONE,     // バッジが付いていない
        BADGE_STAMP,    // スタンプのバッジが付いている
        BADGE_NEWS,     // ニュースのバッジが付いている
        BADGE_COUPON,   // クーポンのバッジが付いている
        BADGE_TIMELINE, // 履歴のバッジが付いている
        BADGE_TICKET    // チケットのバッジが付いている
    }

    /**
     * Header button kinds shown beside this target, parsed from fields 4 and 5 of the navigation
     * string, or taken from setLeftButtonDefault and setRightButtonDefault when those fields are
     * empty.
     */
    public ButtonType leftButtonType;
    public ButtonType rightButtonType;

    public enum ButtonType {
        NAVIGATION_BUTTON_NONE(0),
        NAVIGATION_BUTTON_MENU(1),
        NAVIGATION_BUTTON_BACK(2),
        NAVIGATION_BUTTON_CANCEL(3),
        NAVIGATION_BUTTON_MEMBER(4),
        NAVIGATION_BUTTON_CLOSE(5),     // ✕
        NAVIGATION_BUTTON_ADD(6),       // ＋
        NAVIGATION_BUTTON_DONE(7),      // 完了
        NAVIGATION_BUTTON_TRANSPARENT(8),
        NAVIGATION_BUTTON_SETTING(9),
        NAVIGATION_BUTTON_MYPAGE(10);    // マイページ

        /**
         * Numeric code; parseButtonType also accepts the same number written as a string, e.g. "5"
         * gives NAVIGATION_BUTTON_CLOSE.
         */
        private int value;
        ButtonType(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Selects which icon file names loadImages builds and whether it loads a second state image.
     */
    public enum NavigationType {
        NAVIGATION_NONE,
        NAVIGATION_TOP,         // top_btn_HOMEPAGE.png,
        NAVIGATION_DRAWER,      // drawer_menu_HOMEPAGE.png / drawer_menu_HOMEPAGE_selected.png
        NAVIGATION_FOOTER,      // tab_bar_icon_HOMEPAGE_selected.png / tab_bar_icon_HOMEPAGE.png
    }
    public NavigationType navigationType;

    /**
     * Codes run from 0 to 34 and then from 100 to 106; numeric navigation strings are matched
     * against them, so each new constant needs a unique value. MOVE_NONE is only the constructor's
     * starting value, because parseMoveTarget never produces it.
     */
    public enum MoveTarget {
        MOVE_NONE(-1),
        MOVE_HOME(0),
        MOVE_MEMBER(1),
        MOVE_STAMP(2),
        MOVE_HISTORY(3),
        MOVE_NEWS(4),
        MOVE_WEB(5),
        MOVE_FRIENDS(6),
        MOVE_COUPON(7),
        MOVE_ACCESS(8),
        MOVE_MENU(9),
        MOVE_SETTING(10),
        MOVE_MAIL(11),
        MOVE_TEL(12),       // 電話をかける
        MOVE_POINT(13),
        MOVE_SEARCH(14),
        MOVE_TICKET(15),    // チケット
        MOVE_FUTUREPAY(16), // フューチャーペイ
        MOVE_CODE(17),
        MOVE_APPHOME(18),
        MOVE_CODELIST(19),
        MOVE_OPENAPP(20),   // 他アプリ起動
        MOVE_SHOPCODE(21),
        MOVE_OMISEAPP(22),
        MOVE_OPENWEB(23),
        MOVE_A2W(24),
        MOVE_M2W(25),
        MOVE_M1M(26),
        MOVE_M2M(27),
        MOVE_M5M(28),
        MOVE_M4M(29),
        MOVE_M3M(30),
        MOVE_C2M(31),
        MOVE_C2W(32),
        MOVE_WAGAMACHIAPP(33),
        MOVE_DRAWER(34),

        MOVE_WEB_SELECTED(100),     //ホームページ（セレクテッド）
        MOVE_ACCESS_SELECTED(101),  //アクセス（セレクテッド）
        MOVE_MEACA(102),
        MOVE_AD(103),
        MOVE_SHOPNEWS(104),
        MOVE_MYPAGE(105),
        MOVE_APILINK(106);

        private int value;
        MoveTarget(int value){
            this.value = value;
        }

        /**
         * Linear search over all constants; returns null for an unknown code such as 50, which
         * parseMoveTarget then turns into MOVE_HOME.
         */
        public static MoveTarget fromValue(int value) {
            for(MoveTarget element : values()) {
                if(value == element.getValue())return element;
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }
    public MoveTarget moveTarget;
    /**
     * Destination string: either field 1 of the navigation string or a value chosen by
     * resolveTarget from configuration. It is not cleared between setNavigation calls, so a target
     * that resolveTarget does not handle keeps its previous value.
     */
    public String target;
    /**
     * True when field 3 of the navigation string is non-empty; it stops adjustMoveTarget,
     * resolveTarget and normalizePageName from changing what the caller specified.
     */
    boolean locked;

    /**
     * imageOn is the normal-state image and imageOff the pressed or selected one. Both are filled
     * by loadImages or setStateDrawables and stay null until one of them succeeds.
     */
    private Drawable imageOn = null;
    private Drawable imageOff = null;
    /**
     * Icon file paths built in loadImages; selectedImagePath stays null for NAVIGATION_TOP, which
     * then gets a single-image background.
     */
    private String imagePath;
    private String selectedImagePath;
    /**
     * Base name inserted into icon file names. It is chosen from moveTarget and may be rewritten
     * by normalizePageName or replaced by the explicit page field.
     */
    private String pageName;

    private RootActivityImpl activity;

    /**
     * The context is cast to RootActivityImpl, so it must be one or the cast throws. The activity
     * supplies appId, appConfig, baseResponse, paymentRegistrar and getEndX for later steps. Both
     * header buttons start as NONE and the target as MOVE_NONE until setNavigation runs.
     */
    public NavigationButton(Context context) {
        super(context);
        activity = (RootActivityImpl)context;
        leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        rightButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        moveTarget = MoveTarget.MOVE_NONE;
        locked = false;
    }

    /**
     * Rewrites the parsed target from per-app settings. It runs after parseMoveTarget and before
     * resolveTarget and loadImages, so destinations and page names follow the rewritten value. The
     * point check comes before the FuturePay check, so an app with both settings turns MOVE_STAMP
     * into MOVE_POINT.
     */
    private void adjustMoveTarget() {
        // ユーザーにより指定された場合はロックしているとみなして処理しない
        if (locked) return;

        // 移動先を調整
        if (AppPreferences.getInstance(getContext().getApplicationContext()).isPointSystem(activity.appId)
            && moveTarget == MoveTarget.MOVE_STAMP) {
            moveTarget = MoveTarget.MOVE_POINT;
            badgeType = BadgeType.BADGE_NONE;
        } else if (AppPreferences.getInstance(getContext().getApplicationContext()).isFuturePay(activity.appId)
            && moveTarget == MoveTarget.MOVE_STAMP) {
            moveTarget = MoveTarget.MOVE_FUTUREPAY;
            badgeType = BadgeType.BADGE_NONE;
        }
        if (AppPreferences.getInstance(getContext().getApplicationContext()).isTicket(activity.appId)) {
            if (moveTarget == MoveTarget.MOVE_HISTORY) {
                // The badge reset here does not last: loadImages later sets BADGE_TICKET for
                // MOVE_TICKET.
                moveTarget = MoveTarget.MOVE_TICKET;
                badgeType = BadgeType.BADGE_NONE;
            }
        }
        // 移動先が電話の場合
        if (activity.appConfig.isTelEnabled()
            && activity.appConfig.getReserveTel() != null
            && !activity.appConfig.getReserveTel().equals("")
            && (MoveTarget.MOVE_WEB == moveTarget)) {
            // Only MOVE_WEB becomes MOVE_TEL, and only when getReserveTel returns a non-empty
            // string; the badge is left as it was.
            moveTarget = MoveTarget.MOVE_TEL;
        }
        // アクセス指定があった場合、MOVE_SEARCH ページに割り当て
        if (activity.appConfig.isFavoriteShopCategoryFlag()
            && (moveTarget == MoveTarget.MOVE_ACCESS)) {
            moveTarget = MoveTarget.MOVE_SEARCH;
            badgeType = BadgeType.BADGE_NONE;
        }
        // メンバーをMEACAに置き換え
        if (activity.isDefaultLayout
            && (moveTarget == MoveTarget.MOVE_MEMBER)) {
            // With isDefaultLayout, MEMBER becomes MEACA; loadImages still uses the "member" page
            // name for it, so the same icons apply.
            moveTarget = MoveTarget.MOVE_MEACA;
            badgeType = BadgeType.BADGE_NONE;
        }
    }

    /**
     * Maps field 0 to a MoveTarget after upper-casing it, so "stamp" and "STAMP" match alike.
     * Unknown names fall back to MOVE_HOME. MOVE_CODE, MOVE_APPHOME and MOVE_CODELIST have no name
     * entry and can be reached only by number.
     */
    private void parseMoveTarget(String target) {
        MoveTarget newTarget;

        target = target.toUpperCase();

        if (target.equals("HOME")) {
            newTarget = MoveTarget.MOVE_HOME;
        } else if (target.equals("MEMBER")) {
            newTarget = MoveTarget.MOVE_MEMBER;
        } else if (target.equals("STAMP")) {
            newTarget = MoveTarget.MOVE_STAMP;
        } else if (target.equals("HISTORY")) {
            newTarget = MoveTarget.MOVE_HISTORY;
        } else if (target.equals("NEWS")) {
            newTarget = MoveTarget.MOVE_NEWS;
        } else if (target.equals("WEB")) {
            newTarget = MoveTarget.MOVE_WEB;
        } else if (target.equals("FRIENDS")) {
            newTarget = MoveTarget.MOVE_FRIENDS;
        } else if (target.equals("COUPON")) {
            newTarget = MoveTarget.MOVE_COUPON;
        } else if (target.equals("ACCESS")) {
            newTarget = MoveTarget.MOVE_ACCESS;
        } else if (target.equals("MENU")) {
            newTarget = MoveTarget.MOVE_MENU;
        } else if (target.equals("SETTING")) {
            newTarget = MoveTarget.MOVE_SETTING;
        } else if (target.equals("MAIL")) {
            newTarget = MoveTarget.MOVE_MAIL;
        } else if (target.equals("TEL")) {
            newTarget = MoveTarget.MOVE_TEL;
        } else if (target.equals("POINT")) {
            newTarget = MoveTarget.MOVE_POINT;
        } else if (target.equals("SEARCH")) {
            newTarget = MoveTarget.MOVE_SEARCH;
        } else if (target.equals("TICKET")) {
            newTarget = MoveTarget.MOVE_TICKET;
        } else if (target.equals("FUTUREPAY")) {
            newTarget = MoveTarget.MOVE_FUTUREPAY;
        } else if (target.equals("OPENAPP")) {
            newTarget = MoveTarget.MOVE_OPENAPP;
        } else if (target.equals("DRAWER")) {
            newTarget = MoveTarget.MOVE_DRAWER;
        } else if (target.equals("WEB_SELECTED")) {
            newTarget = MoveTarget.MOVE_WEB_SELECTED;
        } else if (target.equals("ACCESS_SELECTED")) {
            newTarget = MoveTarget.MOVE_ACCESS_SELECTED;
        } else if (target.equals("SHOPCODE")) {
            newTarget = MoveTarget.MOVE_SHOPCODE;
        } else if (target.equals("OMISEAPP")) {
            newTarget = MoveTarget.MOVE_OMISEAPP;
        } else if (target.equals("OPENWEB")) {
            newTarget = MoveTarget.MOVE_OPENWEB;
        } else if (target.equals("MEACA")) {
            newTarget = MoveTarget.MOVE_MEACA;
        } else if (target.equals("AD")) {
            newTarget = MoveTarget.MOVE_AD;
        } else if (target.equals("SHOPNEWS")) {
            newTarget = MoveTarget.MOVE_SHOPNEWS;
        } else if (target.equals("MYPAGE")) {
            newTarget = MoveTarget.MOVE_MYPAGE;
        } else if (target.equals("APILINK")) {
            newTarget = MoveTarget.MOVE_APILINK;
        } else if (target.equals("A2W")) {
            newTarget = MoveTarget.MOVE_A2W;
        } else if (target.equals("M2W")) {
            newTarget = MoveTarget.MOVE_M2W;
        } else if (target.equals("M2M")) {
            newTarget = MoveTarget.MOVE_M2M;
        } else if (target.equals("M1M")) {
            newTarget = MoveTarget.MOVE_M1M;
        } else if (target.equals("M5M")) {
            newTarget = MoveTarget.MOVE_M5M;
        } else if (target.equals("M4M")) {
            newTarget = MoveTarget.MOVE_M4M;
        } else if (target.equals("M3M")) {
            newTarget = MoveTarget.MOVE_M3M;
        } else if (target.equals("C2M")) {
            newTarget = MoveTarget.MOVE_C2M;
        } else if (target.equals("C2W")) {
            newTarget = MoveTarget.MOVE_C2W;
        } else if (target.equals("WAGAMACHIAPP")) {
            newTarget = MoveTarget.MOVE_WAGAMACHIAPP;
        } else if (target.matches("^[0-9]+$")) {
            newTarget = MoveTarget.fromValue(Integer.valueOf(target));
            if (newTarget == null) {
                newTarget = MoveTarget.MOVE_HOME;
            }
        } else {
            newTarget = MoveTarget.MOVE_HOME;
        }
        moveTarget = newTarget;
    }

    /**
     * First maps moveTarget to pageName and, for some targets, a badge. When isUrl is true it then
     * normalizes pageName, lets a non-empty page argument override it, builds paths under
     * getUrlTemplate(), and installs the decoded bitmaps as the background, either directly or
     * through a StateListDrawable.
     */
    private void loadImages(String page, boolean isUrl) {
        switch (moveTarget) {
            case MOVE_HOME:
                pageName = "home";
                break;
            case MOVE_MEMBER:
                pageName = "member";
                break;
            case MOVE_STAMP:
                pageName = "stamp";
                badgeType = BadgeType.BADGE_STAMP;
                break;
            case MOVE_HISTORY:
                pageName = "history";
                badgeType = BadgeType.BADGE_TIMELINE;
                break;
            case MOVE_NEWS:
                pageName = "news";
                badgeType = BadgeType.BADGE_NEWS;
                break;
            case MOVE_WEB:
                pageName = "homepage";
                break;
            case MOVE_FRIENDS:
                pageName = "friends";
                break;
            case MOVE_COUPON:
                pageName = "coupon";
                badgeType = BadgeType.BADGE_COUPON;
                break;
            case MOVE_ACCESS:
                pageName = "access";
                break;
            case MOVE_MEACA:
                pageName = "member";
                break;
            case MOVE_MENU:
                pageName = "menu";
                break;
            case MOVE_DRAWER:
                pageName = "menu";
                break;
            case MOVE_SETTING:
                pageName = "setting";
                break;
            case MOVE_MAIL:
                pageName = "";
                break;
            case MOVE_TEL:
                pageName = "homepage";
                break;
            case MOVE_POINT:
                pageName = "s2p";
                break;
            case MOVE_SEARCH:
                pageName = "search";
                break;
            case MOVE_TICKET:
                pageName = "h2t";
                badgeType = BadgeType.BADGE_TICKET;
                break;
            case MOVE_FUTUREPAY:
                pageName = "s2orix";
                break;
            case MOVE_OPENAPP:
                pageName = "";
                // break なしで MOVE_SHOPCODE へ続く
            case MOVE_SHOPCODE:
                pageName = "shopcode";
                break;
            case MOVE_OMISEAPP:
                pageName = "omiseapp";
                break;
            case MOVE_OPENWEB:
                pageName = "";
                break;
            case MOVE_ACCESS_SELECTED:
                pageName = "";
                break;
            case MOVE_WEB_SELECTED:
                pageName = "";
                break;
            case MOVE_AD:
                pageName = "";
                break;
            case MOVE_SHOPNEWS:
                pageName = "";
                break;
            case MOVE_MYPAGE:
                pageName = "mypage";
                break;
            case MOVE_APILINK:
                pageName = "";
                // break なしで MOVE_A2W へ続く
            case MOVE_A2W:
                pageName = "a2w";
                break;
            case MOVE_M2W:
                pageName = "m2w";
                break;
            case MOVE_M2M:
                pageName = "m-2_member";
                break;
            case MOVE_M1M:
                pageName = "m-1_service";
                break;
            case MOVE_M5M:
                pageName = "m-5_news";
                badgeType = BadgeType.BADGE_NEWS;
                break;
            case MOVE_M4M:
                pageName = "m-4_column";
                break;
            case MOVE_M3M:
                pageName = "m-3_stamp";
                badgeType = BadgeType.BADGE_STAMP;
                break;
            case MOVE_C2M:
                pageName = "c2m";
                break;
            case MOVE_C2W:
                pageName = "c2w";
                break;
            case MOVE_WAGAMACHIAPP:
                pageName = "wagamachi";
                break;
            default:
                pageName = "";
                break;
        }

        // With isUrl false only pageName and badgeType change; paths, drawables, background and
        // size are untouched.
        if (!isUrl) return;

        // ページ名補正
        normalizePageName();

        // 外からページ名指定された場合
        if (null != page && (!(page.equals("")))) {
            // The explicit page wins because it is applied after normalization; e.g. page "promo"
            // with NAVIGATION_TOP loads top_btn_promo.png.
            pageName = page;
        }

        // Paths are reset on each call so a TOP button does not keep a selected path left from an
        // earlier DRAWER or FOOTER setup.
        imagePath = null;
        selectedImagePath = null;
        // NAVIGATION_NONE keeps whatever drawables and background were set before.
        if (navigationType == NavigationType.NAVIGATION_NONE) return;

        // ページ名に応じたアイコン画像読み込み
        if (navigationType == NavigationType.NAVIGATION_TOP) {
            // With pageName "news" the three layouts read top_btn_news.png; drawer_menu_news.png
            // plus drawer_menu_news_selected.png; or tab_bar_icon_news_selected.png plus
            // tab_bar_icon_news.png, each prefixed by getUrlTemplate().
            imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate()+"top_btn_"+ pageName + ".png";
        } else if (navigationType == NavigationType.NAVIGATION_DRAWER) {
            imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate()+"drawer_menu_" + pageName +  ".png";
            selectedImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate()+"drawer_menu_" + pageName +  "_selected.png";
        } else if (navigationType == NavigationType.NAVIGATION_FOOTER) {
            // For the footer, the file ending in _selected.png goes into imagePath and becomes
            // imageOn; the plain file goes into selectedImagePath and becomes imageOff.
            imagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate()+"tab_bar_icon_" + pageName + "_selected.png";
            selectedImagePath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplate()+"tab_bar_icon_" + pageName + ".png";
        }

        // decodeFile returns null when the file is missing or cannot be decoded; the method then
        // returns and leaves the earlier background and size in place.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        if (bitmap == null) return;
        // Scales by activity.getEndX() unless it is exactly 1.0; e.g. a 40×30 icon with 1.5
        // becomes 60×45.
        if (activity.getEndX() != 1.0F) {
            bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
        }
        imageOn = new BitmapDrawable(activity.getResources(), bitmap);

        if(selectedImagePath != null) {
            bitmap = BitmapFactory.decodeFile(new File(selectedImagePath).getAbsolutePath());
            // If only the second image fails, imageOn has already been replaced, but the
            // background and size are not updated.
            if (bitmap == null) return;
            if (activity.getEndX() != 1.0F) {
                bitmap = AppUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getEndX(), bitmap.getHeight() * activity.getEndX());
            }
            imageOff = new BitmapDrawable(activity.getResources(), bitmap);
            StateListDrawable selector = new StateListDrawable();
            // Footer icons switch on the selected state and drop padding; the other layouts switch
            // on the pressed state.
            if(navigationType == NavigationType.NAVIGATION_FOOTER) {
                selector.addState(new int[]{android.R.attr.state_selected}, imageOff);
                selector.addState(new int[]{-android.R.attr.state_selected}, imageOn);
                setPadding(0, 0, 0, 0);
            }
            else {
                selector.addState(new int[]{android.R.attr.state_pressed}, imageOff);
                selector.addState(new int[]{-android.R.attr.state_pressed}, imageOn);
            }
            setBackground(selector);
        } else {
            setBackground(imageOn);
        }
        // Size comes from the last decoded bitmap after scaling, which is the second image when
        // one was loaded.
        setWidth(bitmap.getWidth());
        setHeight(bitmap.getHeight());
    }

    /**
     * Accepts an upper-case name or its numeric code as a string. Matching is exact and
     * case-sensitive, so "back", " 2" or any unrecognised value gives NAVIGATION_BUTTON_NONE.
     */
    private ButtonType parseButtonType(String type) {
        ButtonType newType = ButtonType.NAVIGATION_BUTTON_NONE;
        if (type.equals("NONE") || type.equals("0")) {
            newType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (type.equals("MENU") || type.equals("1")) {
            newType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (type.equals("BACK") || type.equals("2")) {
            newType = ButtonType.NAVIGATION_BUTTON_BACK;
        } else if (type.equals("CANCEL") || type.equals("3")) {
            newType = ButtonType.NAVIGATION_BUTTON_CANCEL;
        } else if (type.equals("MEMBER") || type.equals("4")) {
            newType = ButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (type.equals("CLOSE") || type.equals("5")) {
            newType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (type.equals("ADD") || type.equals("6")) {
            newType = ButtonType.NAVIGATION_BUTTON_ADD;
        } else if (type.equals("DONE") || type.equals("7")) {
            newType = ButtonType.NAVIGATION_BUTTON_DONE;
        } else if (type.equals("TRANSPARENT") || type.equals("8")) {
            newType = ButtonType.NAVIGATION_BUTTON_TRANSPARENT;
        } else if (type.equals("SETTING") || type.equals("9")) {
            newType = ButtonType.NAVIGATION_BUTTON_SETTING;
        } else if (type.equals("MYPAGE") || type.equals("10")) {
            newType = ButtonType.NAVIGATION_BUTTON_MYPAGE;
        }
        return newType;
    }

    /**
     * Takes images directly instead of loading files, building new drawables from each argument's
     * constant state. The pressed state shows imageOff and every other state shows imageOn.
     * Navigation fields, padding and size are left unchanged.
     */
    public void setStateDrawables(Drawable imageOn, Drawable imageOff) {
        this.imageOn = imageOn.getConstantState().newDrawable();
        this.imageOff = imageOff.getConstantState().newDrawable();

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, this.imageOff);
        selector.addState(new int[]{-android.R.attr.state_pressed}, this.imageOn);
        setBackground(selector);
    }

    /**
     * Overload that loads icon images, i.e. isUrl is true.
     */
    public void setNavigation(String navigation, NavigationType navigationType) {
        setNavigation(navigation, navigationType, true);
    }

    /**
     * Parses a comma-separated string: field 0 is the move target, 1 an explicit target, 2 a page
     * name, 3 any non-empty value that locks the button, and 4 and 5 the left and right button
     * types. A null or empty string is ignored and leaves all state as it was.
     */
    public void setNavigation(String navigation, NavigationType navigationType, boolean isUrl) {
        if (null == navigation || navigation.length() <= 0) return;

        this.navigationType = navigationType;
        this.badgeType = BadgeType.BADGE_NONE;

        String target = "";
        String page = "";
        String leftType = "";
        String rightType = "";
        locked = false;

        // String.split drops trailing empty fields, so "stamp,,," yields one element and every
        // optional field stays empty; the length checks cover this case.
        String[] parameters = navigation.split(",");

        if (parameters.length > 1 && parameters[1] != null) {
            target = parameters[1];
        }
        if (parameters.length > 2 && parameters[2] != null) {
            page = parameters[2];
        }
        // Example: "news,,,x" locks the button, so MOVE_NEWS is kept exactly as parsed and neither
        // the target nor the page name is rewritten from configuration.
        if (parameters.length > 3 && parameters[3] != null && parameters[3].length() > 0) {
            locked = true;
        }
        if (parameters.length > 4 && parameters[4] != null) {
            leftType = parameters[4];
        }
        if (parameters.length > 5 && parameters[5] != null) {
            rightType = parameters[5];
        }

        // The target must be parsed and adjusted here, before resolveTarget, loadImages and the
        // default button choices read moveTarget.
        parseMoveTarget(parameters[0]);
        adjustMoveTarget();

        if (target.length() > 0) {
            this.target = target;
        } else {
            resolveTarget();
        }

        if (page.length() > 0) {
            loadImages(page, isUrl);
        } else {
            loadImages(null, isUrl);
        }

        if (leftType.length() > 0) {
            leftButtonType = parseButtonType(leftType);
        } else {
            setLeftButtonDefault();
        }

        if (rightType.length() > 0) {
            rightButtonType = parseButtonType(rightType);
        } else {
            setRightButtonDefault();
        }
    }

    /**
     * Sets a destination only for WEB, TEL and OPENWEB, in priority order: getPaymentUrl when
     * payment is on or the second button is titled "Payment"; getReserveUrl for WEB when
     * reservation or phone is enabled; getReserveTel for TEL when phone is enabled; otherwise the
     * fallback below.
     */
    private void resolveTarget() {
        if (locked) return;

        // ユーザーにより指定された場合はロックしているとみなして処理しない
        if ((moveTarget == MoveTarget.MOVE_WEB) || (moveTarget == MoveTarget.MOVE_TEL) || (moveTarget == MoveTarget.MOVE_OPENWEB)) {
            String buttonTitle = activity.baseResponse.getButtonName(activity.appConfig.getButtonId2());
            // The title comparison here is case-sensitive, while normalizePageName lower-cases the
            // same button name before comparing it with "payment".
            if (activity.appConfig.isPaymentOn() || buttonTitle.equals("Payment")) {
                target = activity.appConfig.getPaymentUrl();
            } else if ((activity.appConfig.isReserveFlag() || activity.appConfig.isTelEnabled())
                    && MoveTarget.MOVE_WEB == moveTarget) {
                // ホームページ
                target = activity.appConfig.getReserveUrl();
            } else if (activity.appConfig.isTelEnabled() && (MoveTarget.MOVE_TEL == moveTarget)) {
                // TEL
                target = activity.appConfig.getReserveTel();
            } else {
                // A non-empty shop link ends the method. When the link is empty or the flag is
                // off, the payment registrar URL is used.
                if (activity.appConfig.isFavoriteShopCategoryFlag()) {
                    target = activity.appConfig.getShopLink();
                    if (target != null && !target.equals("")) return;
                }
                target = activity.paymentRegistrar.getUrl();
            }
        }
    }

    /**
     * Rewrites generic page names into app-specific icon names. It runs only from loadImages with
     * isUrl true, before an explicit page overrides the result, and not when locked. Example:
     * "homepage" with a second button named "Cart" in any case becomes "shop".
     */
    private void normalizePageName() {
        if (locked) return;

        // pageNameの内部的なページ補正
        if ((pageName.equals("history"))) {
            // The ticket flag takes precedence over a first button named hospital.
            String tabName = activity.baseResponse.getButtonName(activity.appConfig.getButtonId1()).toLowerCase();
            if(activity.appConfig.isTicketFlag()) {
                pageName = "h2t";
            } else if(tabName.equals("hospital")) {
                pageName = "hospital";
            }
        } else if ((pageName.equals("homepage"))) {
            String tabName = activity.baseResponse.getButtonName(activity.appConfig.getButtonId2()).toLowerCase();
            // Payment takes precedence over the reservation and cart names.
            if (activity.appConfig.isPaymentOn() || tabName.equals("payment")) {
                pageName = "pallet";
            } else if (tabName.equals("reservation")) {
                pageName = "reservation";
            } else if (tabName.equals("cart")) {
                pageName =  "shop";
            }
        } else if ((pageName.equals("access"))) {
            if (activity.appConfig.isFavoriteShopCategoryFlag()) {
                pageName = "search";
            }
        }
    }

    /**
     * Used when field 4 is empty; matching is by enum constant name. Only MOVE_MAIL and MOVE_TEL
     * get NAVIGATION_BUTTON_NONE; every other target, including the final else, gets
     * NAVIGATION_BUTTON_MENU.
     */
    private void setLeftButtonDefault() {
        if (   moveTarget.name().equals("MOVE_HOME")
            || moveTarget.name().equals("MOVE_MEMBER")
            || moveTarget.name().equals("MOVE_STAMP")
            || moveTarget.name().equals("MOVE_HISTORY")
            || moveTarget.name().equals("MOVE_NEWS")
            || moveTarget.name().equals("MOVE_WEB")
            || moveTarget.name().equals("MOVE_FRIENDS")
            || moveTarget.name().equals("MOVE_COUPON")
            || moveTarget.name().equals("MOVE_ACCESS")
            || moveTarget.name().equals("MOVE_MENU")
            || moveTarget.name().equals("MOVE_SETTING")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if (moveTarget.name().equals("MOVE_MAIL") || moveTarget.name().equals("MOVE_TEL")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (   moveTarget.name().equals("MOVE_POINT")
                   || moveTarget.name().equals("MOVE_SEARCH")
                   || moveTarget.name().equals("MOVE_TICKET")
                   || moveTarget.name().equals("MOVE_OPENAPP")
                   || moveTarget.name().equals("MOVE_WEB_SELECTED")
                   || moveTarget.name().equals("MOVE_ACCESS_SELECTED")
                   || moveTarget.name().equals("MOVE_MEACA")
                   || moveTarget.name().equals("MOVE_AD")
                   || moveTarget.name().equals("MOVE_SHOPNEWS")
                   || moveTarget.name().equals("MOVE_MYPAGE")
                   || moveTarget.name().equals("MOVE_APILINK")
                   || moveTarget.name().equals("MOVE_SHOPCODE")
                   || moveTarget.name().equals("MOVE_OMISEAPP")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        }
    }

    /**
     * Used when field 5 is empty. MOVE_HOME gets MEMBER, MOVE_HISTORY gets ADD, MOVE_MAIL and
     * MOVE_TEL get NONE, and every other target gets CLOSE. Because adjustMoveTarget runs first, a
     * HISTORY target rewritten to MOVE_TICKET gets CLOSE rather than ADD.
     */
    private void setRightButtonDefault() {
        if (moveTarget.name().equals("MOVE_HOME")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_MEMBER;
        } else if (moveTarget.name().equals("MOVE_MEMBER")
                   || moveTarget.name().equals("MOVE_STAMP")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (moveTarget.name().equals("MOVE_HISTORY")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_ADD;
        } else if (   moveTarget.name().equals("MOVE_NEWS")
                   || moveTarget.name().equals("MOVE_WEB")
                   || moveTarget.name().equals("MOVE_FRIENDS")
                   || moveTarget.name().equals("MOVE_COUPON")
                   || moveTarget.name().equals("MOVE_ACCESS")
                   || moveTarget.name().equals("MOVE_MENU")
                   || moveTarget.name().equals("MOVE_SETTING")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else if (moveTarget.name().equals("MOVE_MAIL") || moveTarget.name().equals("MOVE_TEL")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        } else if (   moveTarget.name().equals("MOVE_POINT")
                   || moveTarget.name().equals("MOVE_SEARCH")
                   || moveTarget.name().equals("MOVE_TICKET")
                   || moveTarget.name().equals("MOVE_OPENAPP")
                   || moveTarget.name().equals("MOVE_WEB_SELECTED")
                   || moveTarget.name().equals("MOVE_ACCESS_SELECTED")
                   || moveTarget.name().equals("MOVE_MEACA")
                   || moveTarget.name().equals("MOVE_AD")
                   || moveTarget.name().equals("MOVE_SHOPNEWS")
                   || moveTarget.name().equals("MOVE_MYPAGE")
                   || moveTarget.name().equals("MOVE_APILINK")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        } else {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }
    }

    /**
     * Both getters return the drawables from the last successful loadImages or setStateDrawables
     * call, or null before either has run.
     */
    public Drawable getImageOff() {
        return imageOff;
    }

    public Drawable getImageOn() {
        return imageOn;
    }
}

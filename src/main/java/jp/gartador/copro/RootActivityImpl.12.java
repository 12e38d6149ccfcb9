/*
 * Routes every screen event raised by the app's fragments through onMessage and turns each one
 * into a server request, a back-stack pop, a drawer toggle, an alert dialog or an outside intent.
 * onMessage first handles a few actions that do not depend on the sender, then branches on
 * screenName and only inside a screen branch on action, so one action string can lead to different
 * requests on different screens. State that later requests rely on lives in fields of the
 * activity: coordinates, appId, search word, category and the stamp latches. Query strings are
 * built from these fields when an event arrives. Two nested WebView clients show a page's
 * JavaScript alerts as messages and drive an authorization page whose first code element is
 * reported through such an alert.
 */
package jp.gartador.copro;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.fragment.ImageDialogFragment;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.AppConfig2;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.fragment.CategoryFragment;
import jp.gartador.copro.fragment.HistoryFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.registration.RegistrationTopFragment;
import jp.gartador.copro.network.image.NetworkClient;

/**
 * アプリのトップ画面
 */
public class RootActivityImpl extends FragmentActivity implements

        // センサ関連
        SensorListener,

        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,

        BeaconManager.BeaconListener,

        AbstractCommonFragment.FragmentCallback,

        NewsDialogFragment.Listener,

        NetworkClient.ResponseCallback {

    /**
     * Static, so every instance shares it; onMessage reads it for the rank-up stamp switch and for
     * the reservation URL and phone number used by the coupon detail screen.
     */
    public static AppConfig2 appConfig;

    /**
     * Static source of the user id placed in most query strings; only reserve_add checks that id
     * for null or empty before building its request.
     */
    public static UserDataStore userInfo;

    public static boolean debugMode;

    /**
     * Used by the QR, image-magnify and coupon_stamp_end paths, while other paths call
     * getSupportFragmentManager(); it must be assigned before those actions can arrive.
     */
    private FragmentManager fragmentManager;

    /**
     * Supplies every dialog title, message and button label shown by onMessage, so it must be set
     * before the first event is delivered.
     */
    Resources resources;

    public final int requestCodeSecond;

    // ナビゲーションの枠
    public DrawerLayout drawerLayout;

    /**
     * Set to 9 on the main thread just before the coupon screen is opened after coupon_stamp_end.
     */
    public int callAttempts;

    /**
     * When changed is false, true routes My Page taps to move_member_card and false routes them to
     * move_member.
     */
    public boolean isDefaultLayout;

    public int currentTab;

    // アプリID
    public String appId;

    // 現在座標
    public double latitude;

    /**
     * Together with latitude, concatenated as Java's default double text into every shop list
     * query, e.g. 35.5 and 139.25 give latitude=35.5&longitude=139.25.
     */
    public double longitude;

    // 検索ワード
    public String searchWord;

    public final String logTag;

    /**
     * Takes precedence over isDefaultLayout: while true, My Page taps from the right and custom
     * navigation go to the Drawer move_setting screen.
     */
    public boolean changed;

    /**
     * Its buttons are re-enabled when the user closes the invite-limit dialog in member_introduce
     * or member_regist.
     */
    private RegistrationTopFragment headerBinder;
    public RegistrationFragment registrationFragment;

    // 履歴フラグメント
    private HistoryFragment historyFragment;

    public String lastUrl;

    /**
     * Set to true by left navigation position 4 before the target view is checked.
     */
    public boolean isScrolled;
    /**
     * Reset to 0 before the member card and both FuturePay requests are sent.
     */
    private int clickCount;
    /**
     * Incremented on every left navigation position 4 tap, even when neither list view exists and
     * the method returns without moving.
     */
    public int moveCounter;

    /**
     * Latched to true by the first complete_stamp; while true, later complete_stamp events are
     * ignored and nec_stamp_add and qrcode_stamp show a network error dialog instead of sending.
     * onMessage never sets it back to false.
     */
    private boolean beaconForce;

    /**
     * Set to true on complete_stamp and read right away; showNormalStamp runs only while it is
     * still true, and the flag is then cleared.
     */
    private boolean isSoundOn;

    // 検索用の業種カテゴリ
    public String industryCategory;

    /**
     * Set to true just before a stamp add request is sent; onMessage never clears it, so after one
     * STAMP_NEC_ADD or QRCODE_STAMP_ADD request every further attempt shows the network error
     * dialog.
     */
    private boolean alertShown;

    /**
     * When 0, the back_* and navigation position 7 paths pop using the search entry name even if
     * the matched entry is the MOVE_ one.
     */
    public int cachedShopCount;
    /**
     * Checked before hasWagamachiView everywhere, so when both are true the wagamachi target is
     * never chosen.
     */
    public boolean hasShopListView;
    public boolean hasWagamachiView;
    /**
     * While true, left, right and custom navigation taps are ignored; the left and right paths
     * still hide the keyboard first, and the right path still closes the drawer.
     */
    public boolean animating;

    // JavaScriptのalertを受け取ってメッセージを表示する
    private class AlertChromeClient extends WebChromeClient {
        /**
         * Hides loadingView first so the message is not covered, skips null or empty messages, and
         * returns true so the WebView shows no dialog of its own.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            RootActivityImpl.this.loadingView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.messageDialog.showMessage(message);
            }
            return true;
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public AuthWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // hide keeps the dialog object so the next onPageStarted can show it again. The
            // injected script then raises an alert holding the first code element's text, which
            // reaches the view's chrome client; AlertChromeClient would show it through
            // messageDialog.
            progressDialog.hide();
            // ページ内の最初のcode要素の内容をalertで通知する
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Built once, on the first page start, and reused for every later page loaded through
            // this client.
            if (progressDialog == null) {
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        /**
         * Only an exact match of the authorize URL is swapped for twitterAuthUrl, and only when
         * that field is set; a URL with a query string loads unchanged. Returning true means the
         * WebView does not load the original URL itself, since loadUrl has already been called.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Twitterの認証ページは保持しているURLに置き換えて読み込む
            view.loadUrl(RootActivityImpl.this.twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.twitterAuthUrl : url);
            return true;
        }
    }

    /**
     * Dispatch order matters: maintenance and page_back return at once; the back_* actions run
     * next; then one long else-if chain tests a few actions, then screenName, and at the end the
     * remaining sender-independent actions. An action tested after the screen branches, such as
     * beacon_notice, is reached only when screenName matches none of them.
     */
    @Override
    public void onMessage(String screenName, String action, Object data) {
        Uri uri_tel = null;

        // Returning here keeps the rest of the method from reacting to this event.
        if (action.equals("maintenance")) {
            sendRequest("BASE_THEMA_REQUEST_START", null);
            return;
        }
        if (action.equals("page_back")) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        if (action.equals("back_omise_app")) {
            // popBackStack only queues the pop, so the entry count and names read here do not
            // change during the loop; every matching entry queues its own pop, and this loop does
            // not stop at the first match.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_omise") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                    // With no cached shops the pop is keyed to the search entry, even when the
                    // entry that matched is the MOVE_OMISEAPP one.
                    if (cachedShopCount == 0) {
                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", i + 1);
                    } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                        getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", i + 1);
                    } else {
                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", i);
                    }
                }
            }
        } else if (action.equals("back_wagamachi_app")) {
            // Same rules as the omise loop, using the wagamachi entry names.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_wagamachi") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                    if (cachedShopCount == 0) {
                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i + 1);
                    } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                        getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", i + 1);
                    } else {
                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i);
                    }
                }
            }
        }
        // 検索
        if (action.equals("search_app_omise")) {
            // This if chain is separate from the back_* one above, so after a back_* action the
            // screen branches below still run for the same event; for example
            // MemberCardNewFragment sends its name request for any action other than
            // update_timeline.
            Bundle bundle = (Bundle) data;
            searchWord = bundle.getString("SEARCH_WORD");
            // The stored word is sent unencoded; with coordinates 35.5 and 139.25 and word cafe
            // the parameter is latitude=35.5&longitude=139.25&search_word=cafe&page=1.
            sendRequest("GET_LIST_SHOP_SEARCH_WORD",
                    "latitude=" + latitude + "&longitude=" + longitude + "&search_word=" + searchWord + "&page=" + 1);
        } else if (action.equals("search_all_app_omise")) {
            // Both search_all actions send the same request with the same parameters, always
            // starting at page 1.
            sendRequest("GET_LIST_SHOP_CODE",
                    "latitude=" + latitude + "&longitude=" + longitude + "&page=" + 1);
        } else if (action.equals("search_all_app_wagamachi")) {
            sendRequest("GET_LIST_SHOP_CODE",
                    "latitude=" + latitude + "&longitude=" + longitude + "&page=" + 1);
        } else if (action.equals("search_app_shop")) {
            Bundle bundle = (Bundle) data;
            industryCategory = bundle.getString("INDUSTRY_CATEGORY");
            // The chosen category is stored in industryCategory and sent as industry_type, e.g.
            // industry_type=food&page=1 after the coordinates.
            sendRequest("GET_LIST_SHOP_INDUSTRY_CATEGORY",
                    "latitude=" + latitude + "&longitude=" + longitude + "&industry_type=" + industryCategory + "&page=" + 1);
        } else if (action.equals("load_more_app_shop")) {
            Bundle bundle = (Bundle) data;
            String type = bundle.getString("TYPE");
            String type_value = bundle.getString("TYPE_VALUE");
            // The page is read under the key Page with a capital P and sent as the text it holds.
            String page = bundle.getString("Page");
            String parameter = null;
            // TYPE picks the filter: default sends only coordinates, search_word and
            // industry_category add TYPE_VALUE under their query names; any other TYPE leaves
            // parameter null and the request is still sent with null.
            if (type.equals("default")) {
                parameter = "latitude=" + latitude + "&longitude=" + longitude + "&page=" + page;
            } else if (type.equals("search_word")) {
                parameter = "latitude=" + latitude + "&longitude=" + longitude + "&search_word=" + type_value + "&page=" + page;
            } else if (type.equals("industry_category")) {
                parameter = "latitude=" + latitude + "&longitude=" + longitude + "&industry_type=" + type_value + "&page=" + page;
            }
            sendRequest("LOAD_MORE_APP_SHOP", parameter);
        } else if (action.equals("load_app_omise")) {
            Bundle bundle = (Bundle) data;
            int shop_id = bundle.getInt("SHOP_ID");
            // The shop id is passed as text together with the two setting names as the task's
            // arguments.
            new AppDatDownloadTask().execute(String.valueOf(shop_id), "app_setting", "app_customize");
        }
        else if (action.equals("request_app_data")) {
            Bundle bundle = (Bundle) data;
            String app_id = bundle.getString("APP_ID");
            // Here the parameter is the bare app id, not a name=value pair.
            sendRequest("GET_DATA_APP_SETING", app_id);
        }
        // 引き継ぎ
        else if (action.equals("member_transfer")) {
            Bundle bundle = (Bundle) data;
            String transfer = bundle.getString("TRANSFER");
            // A transfer code ABC12 gives name=TRANSFER_CODE&value=ABC12.
            String parameter = "name=" + "TRANSFER_CODE" + "&value=" + transfer;
            sendRequest("MOVE_USER_CHECK_REQUEST_START", parameter);
        }
        // 紹介
        else if (action.equals("member_introduce")) {
            Bundle bundle = (Bundle) data;
            String invite = bundle.getString("INVITE");
            // The preference file name joins the config key and appId with an underscore, so each
            // app id keeps its own invite failure count.
            SharedPreferences preferences = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE);
            int inviteFaile = preferences.getInt("INVITE_FAILE", 0);
            // A stored count of 5 or more blocks the invite and shows a non-cancelable dialog; at
            // 4 or below the invite tag is saved and registration opens.
            if (inviteFaile >= 5) {
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.dialog_invite_enabled);
                String ok = resources.getString(R.string.dialog_button_close);
                new AlertDialog.Builder(RootActivityImpl.this).setTitle(title).setMessage(message)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RootActivityImpl.this.headerBinder.enableButtons();
                            }
                        })
                        .show().setCancelable(false);
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("INVITE_TAG", invite);
                // commit writes synchronously, so the invite tag is stored before the registration
                // screen is opened.
                editor.commit();
                onLog(screenName, "move_registration", null);
            }
        }
        // 機種変更
        else if (action.equals("change_transcode")) {
            sendRequest("CHANGE_TRANSFER_REQUEST_START", null);
        }
        // 会員登録
        else if (action.equals("member_regist")) {
            // A single space marks a key missing from the bundle; only those exact values are
            // treated as absent further down.
            String transfer = " ",invite = " ";
            boolean isAttr_set = false, isAttr_regist = false;
            Bundle bundle = (Bundle) data;
            if (bundle.containsKey("TRANSFER")) {
                transfer = bundle.getString("TRANSFER");
            }
            if (bundle.containsKey("INVITE")) {
                invite = bundle.getString("INVITE");
            }
            if (bundle.containsKey("ATTR_SET")) {
                isAttr_set = bundle.getBoolean("ATTR_SET");
            }
            if (bundle.containsKey("ATTR_REGIST")) {
                isAttr_regist = bundle.getBoolean("ATTR_REGIST");
            }
            // Without a transfer code: an invite of - or blank, or ATTR_REGIST set, goes to the
            // attribute screen when ATTR_SET is true, else to ATTR_REGIST_REQUEST or the plain
            // registration request. Any other invite follows the same limit check as
            // member_introduce. A transfer code skips all of this and sends the transfer check.
            if (transfer.equals(" ")) {
                // ATTR_REGIST true bypasses the invite check even when an invite code was given;
                // e.g. invite X1 with ATTR_REGIST true and ATTR_SET false sends
                // ATTR_REGIST_REQUEST.
                if (invite.equals("-") || invite.equals(" ") || isAttr_regist) {
                    if (isAttr_set) {
                        onLog(screenName, "move_attr", null);
                    } else {
                        if (isAttr_regist) {
                            sendRequest("ATTR_REGIST_REQUEST", null);
                        } else {
                            sendRequest("USER_REGIST_REQUEST_START", null);
                        }
                    }
                } else {
                    SharedPreferences preferences = getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + appId, Context.MODE_PRIVATE);
                    int inviteFaile = preferences.getInt("INVITE_FAILE", 0);
                    if (inviteFaile >= 5) {
                        String title = resources.getString(R.string.dialog_confirm_title);
                        String message = resources.getString(R.string.dialog_invite_enabled);
                        String ok = resources.getString(R.string.dialog_button_close);
                        new AlertDialog.Builder(RootActivityImpl.this).setTitle(title).setMessage(message)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RootActivityImpl.this.headerBinder.enableButtons();
                                    }
                                })
                                .show().setCancelable(false);
                    } else {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("INVITE_TAG", invite);
                        editor.commit();
                        onLog(screenName, "move_registration", null);
                    }
                }
            } else {
                String parameter = "name=" + "TRANSFER_CODE" + "&value=" + transfer;
                sendRequest("MOVE_USER_CHECK_REQUEST_START", parameter);
            }
        }
        // 会員証
        else if (action.equals("member_user")) {
            // The counter is reset before the request so it starts at 0 for this member card flow.
            clickCount = 0;
            sendRequest("FUTURE_PAY_USER_REQUEST_START", null);
        }
        // 属性未入力アラート
        else if (action.equals("ATTR_ALERT")) {
            // The dialog cannot be canceled by back or an outside tap; its close button only
            // dismisses it.
            String title = resources.getString(R.string.dialog_error_title);
            String message = resources.getString(R.string.dialog_attribute_notenter);
            String ok = resources.getString(R.string.dialog_button_close);
            new AlertDialog.Builder(RootActivityImpl.this).setTitle(title).setMessage(message).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show().setCancelable(false);
        }
        // 会員証番号更新
        else if (action.equals("update_card_number")) {
            // For this action data is the card number as a String, not a Bundle.
            sendRequest("MEMBER_CARD_NUMBER_REQUEST_START", (String) data);
        }
        // 予約機能
        else if (action.equals("CALL_RESERVE")) {
            openMoveTarget();
        }
        // ナビゲーション
        else if (screenName.equals("NavigationFragment")) {
            // ナビゲーション左
            if (action.equals("navigation_left")) {
                // data is an Integer tab position; the keyboard is hidden before the animating
                // check, so it hides even when the tap is ignored.
                int position = (Integer) data;
                hideKeyboard(this);
                if (animating) return;
                switch (position) {
                    // Position 0 toggles the left drawer.
                    case 0:
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                        break;
                    // 戻る
                    case 1:
                    // Positions 1 and 2 both pop one back stack entry.
                    case 2:
                        getSupportFragmentManager().popBackStack();
                        break;
                    case 6:
                        // Flag 0 pops every entry above the one named fragment_top and keeps that
                        // entry, returning to the top screen.
                        getSupportFragmentManager().popBackStack("fragment_top", 0);
                        break;
                    case 4:
                        // isScrolled and moveCounter change before the view check, so they change
                        // even when no list view exists and the method returns.
                        isScrolled = true;
                        moveCounter++;
                        if (hasShopListView) {
                            onLog(screenName, "move_app_omise", null);
                        } else if (hasWagamachiView) {
                            onLog(screenName, "move_app_wagamachi", null);
                        } else {
                            return;
                        }
                        break;
                    case 5:
                        // Same target choice as position 4 but without touching the counters and
                        // without returning early.
                        if (hasShopListView) {
                            onLog(screenName, "move_app_omise", null);
                        } else if (hasWagamachiView) {
                            onLog(screenName, "move_app_wagamachi", null);
                        }
                        break;
                    default:
                        break;
                }
            }
            // ナビゲーション右
            else if (action.equals("navigation_right")) {
                int position = (Integer) data;
                hideKeyboard(this);
                // The drawer is closed before the animating check, so it closes even when the tap
                // is then ignored.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                if (animating) return;
                switch (position) {
                    // マイページ
                    case 0:
                        // Every case in this switch swallows any exception, so a failing step
                        // leaves the screen as it is with no message.
                        try {
                            if (changed) {
                                onLog("Drawer", "move_setting", null);
                            } else if (!isDefaultLayout) {
                                onLog(screenName, "move_member", null);
                            } else {
                                onLog(screenName, "move_member_card", null);
                            }
                            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    // 履歴
                    case 1:
                        try {
                            // Opens the timeline in the history fragment, then closes the drawer
                            // if it is still open.
                            historyFragment.openTimeline();
                            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                                drawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    // ホーム
                    case 2:
                        try {
                            // Flag 0 keeps the fragment_top entry and pops everything above it.
                            getSupportFragmentManager().popBackStack("fragment_top", 0);
                        } catch (Exception e) {
                        }
                        break;
                    // タイムライン追加
                    case 3:
                        try {
                            // The request carries no parameter; the timeline image comes from
                            // state held elsewhere.
                            sendRequest("TIMELINE_ADD_IMAGE_REQUEST_START", null);
                        } catch (Exception e) {
                        }
                        break;
                    case 5:
                        try {
                            getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                        }
                        break;
                    case 6:
                        try {
                            // Without a shop list or wagamachi view the method returns at once.
                            if (hasShopListView) {
                                onLog(screenName, "move_app_omise", null);
                            } else if (hasWagamachiView) {
                                onLog(screenName, "move_app_wagamachi", null);
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 7:
                        try {
                            // Unlike the back_* action loops, this loop stops after the first
                            // matching entry, so at most one pop is queued.
                            if (hasShopListView) {
                                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                                    if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_omise") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                                        if (cachedShopCount == 0) {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_omise", i + 1);
                                        } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                                            getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", i + 1);
                                        } else {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_omise", i);
                                        }
                                        break;
                                    }
                                }
                            } else if (hasWagamachiView) {
                                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                                    if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_wagamachi") || getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                                        if (cachedShopCount == 0) {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i + 1);
                                        } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                                            getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", i + 1);
                                        } else {
                                            getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                        }
                        break;

                    // マイID
                    case 10:
                        try {
                            // Builds a drawer-type NavigationButton for MYPAGE with empty extra
                            // fields and hands it to onEvent as if it had been tapped.
                            NavigationButton button = new NavigationButton(RootActivityImpl.this);
                            button.setNavigation("MYPAGE,,", NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                            onEvent(screenName, button);
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        // Unknown positions leave the method at once.
                        return;
                }
            }
            else if (action.equals("navigation_custom")) {
                // Positions are numbered differently here than in left and right navigation; every
                // position but 1 closes an open drawer before the switch.
                int position = (Integer) data;
                if (animating) return;
                if (position != 1 && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                switch (position) {
                    case 1:
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        } else {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                        break;
                    // 戻る
                    case 3:
                        getSupportFragmentManager().popBackStack();
                        break;
                    case 2:
                        new CategoryFragment();
                        new Bundle();
                        getSupportFragmentManager().popBackStack();
                        break;
                    case 5:
                        getSupportFragmentManager().popBackStack("fragment_top", 0);
                        break;
                    // マイページ
                    case 4:
                        // Same My Page choice as right navigation position 0, but exceptions here
                        // are not caught.
                        if (changed) {
                            onLog("Drawer", "move_setting", null);
                        } else {
                            if (!isDefaultLayout) {
                                onLog(screenName, "move_member", null);
                            } else {
                                onLog(screenName, "move_member_card", null);
                            }
                        }
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    // 履歴
                    case 6:
                        // Not wrapped in try/catch, so any exception from openTimeline leaves
                        // onMessage.
                        historyFragment.openTimeline();
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    // タイムライン追加
                    case 7:
                            sendRequest("TIMELINE_ADD_IMAGE_REQUEST_START", null);
                        break;
                    // 設定
                    case 9:
                        // Position 9 always opens settings, whatever changed or isDefaultLayout
                        // hold.
                        onLog("Drawer", "move_setting", null);
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;
                    // マイID
                    case 10:
                        // Same MYPAGE button as right navigation position 10.
                        NavigationButton button = new NavigationButton(RootActivityImpl.this);
                        button.setNavigation("MYPAGE,,", NavigationButton.NavigationType.NAVIGATION_DRAWER, false);
                        onEvent(screenName, button);
                        break;
                    default:
                        return;
                }
            }
        }
        // スタンプ取得
        else if (screenName.equals("StampFragment")) {
            // Only the first complete_stamp is acted on; beaconForce stays true afterwards, so
            // later ones fall through with no effect.
            if (action.equals("complete_stamp") && !beaconForce) {
                beaconForce = true;
                isSoundOn = true;
                sendRequest("STAMP_COMPLETE_COUPON_REQUEST", null);
                // When rank-up stamps are off, the normal stamp is shown right after the
                // completion request is sent.
                if (!appConfig.isRankupStampOn()) {
                    if (isSoundOn) {
                        isSoundOn = false;
                        showNormalStamp();
                    }
                }
            } else if (action.equals("unread_stamp_update")) {
                sendRequest("UNREAD_STAMP_REQUEST_START", null);
            } else if (action.equals("nec_stamp_add")) {
                Bundle bundle = (Bundle) data;
                // Checks run in order: a failed add shows the add error; otherwise a previous add
                // or a completed card shows the network error; only the first successful add sends
                // the request.
                if (!bundle.getBoolean("RESULT")) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_add_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else if (alertShown) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else if (beaconForce) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else {
                    alertShown = true;
                    // Here the parameter is the fixed text StampPlus, not a name=value pair.
                    sendRequest("STAMP_NEC_ADD_REQUEST_START", "StampPlus");
                }
            }
        }
        //futurepay登録
        else if (screenName.equals("FuturePayRegistFragment")) {
            // futurepay番号登録
            if (action.equals("futurepay_regist_number")) {
                // The counter is reset before each FuturePay request, as for member_user.
                clickCount = 0;
                sendRequest("FUTURE_PAY_REGIST_NUMBER", null);
            }
            // futurepayアクティベート
            else if (action.equals("futurepay_activate")) {
                clickCount = 0;
                sendRequest("FUTURE_PAY_ACTIVATE_START", null);
            }
        }
        // QR読取
        else if (screenName.equals("QRCodeCameraFragment")) {
            if (action.equals("qrcode_stamp")) {
                // The camera screen is popped before the result is handled, so any dialog appears
                // over the screen beneath it.
                fragmentManager.popBackStack();
                Bundle bundle = (Bundle) data;
                if (alertShown) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else if (beaconForce) {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_stamp_network_error);
                    String ok = resources.getString(R.string.dialog_button_ok);
                    showAlertDialog(title, message, ok);
                } else {
                    alertShown = true;
                    // The same one-request rule as nec_stamp_add applies; e.g. app 12, user 34,
                    // code 56 gives apps_id=12&users_id=34&qr_codes_id=56, and a missing code
                    // gives an empty qr_codes_id.
                    String parameter = "apps_id=" + appId + "&users_id=" + userInfo.getUserId() + "&qr_codes_id=" + bundle.getString("QRCODE_ID", "");
                    sendRequest("QRCODE_STAMP_ADD_REQUEST_START", parameter);
                }
            }
        }
        // 予約画面
        else if (screenName.equals("ReserveFragment")) {
            if (action.equals("reserve_add")) {
                Bundle b = (Bundle) data;
                // -1 means no RESERVE_ID was given; the id parameter is then left out, and any
                // other value is sent as id.
                int reserveId = b.getInt("RESERVE_ID", -1);
                String reserve_content = b.getString("RESERVE_CONTENT", "");
                String reserve_date = b.getString("RESERVE_DATE", "");
                String reserve_start = b.getString("RESERVE_START", "");
                String reserve_end = b.getString("RESERVE_END", "");
                String userId = userInfo.getUserId();
                // A reservation needs a user id; without one an error dialog is shown and nothing
                // is sent.
                if (userId != null && userId.length() > 0) {
                    String parameter = "users_id=" + userId;
                    if (reserveId != -1) {
                        parameter += "&id=" + String.valueOf(reserveId);
                    }
                    // RESERVE_DATE must hold at least three slash-separated parts, taken in order
                    // as year, month and date.
                    String[] date = reserve_date.split("/");
                    parameter += "&year=" + date[0] + "&month=" + date[1] + "&date=" + date[2];
                    // start is always sent, empty when missing; end is left out when empty;
                    // content falls back to a single space.
                    if(!reserve_start.isEmpty() && !reserve_start.equals("")) {
                        parameter += "&start=" + reserve_start;
                    }
                    else {
                        parameter += "&start=" + "";
                    }
                    if(!reserve_end.isEmpty() && !reserve_end.equals("")) {
                        parameter += "&end=" + reserve_end;
                    }
                    if(!reserve_content.isEmpty() && !reserve_content.equals("")) {
                        parameter += "&content=" + reserve_content;
                    }
                    else {
                        parameter += "&content=" + " ";
                    }
                    sendRequest("RESERVE_ADD_REQUEST_START", parameter);
                } else {
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String close = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, close);
                }
            }
        }
        //　タイムライン詳細
        else if (screenName.equals("TimelineDetailFragment")) {
            if (action.equals("timeline_detail_magnify")) {
                // data is handed to the dialog as it is, and the dialog is shown under the tag
                // close.
                ImageDialogFragment newFragment = new ImageDialogFragment();
                newFragment.setImage(data);
                newFragment.show(fragmentManager, "close");
            } else if (action.equals("update_unread_timeline")) {
                Bundle bundle = (Bundle) data;
                // UNREAD_TIMELINE_LIST is always sent empty; only the unread count from userInfo
                // is passed on.
                String param = "id=" + userInfo.getUserId() +
                        "&UNREAD_TIMELINE_LIST=" + "" +
                        "&UNREAD_TIMELINE_ADDNUM=" + String.valueOf(userInfo.getUnreadTimelineCount());
                sendRequest("UPDATE_UNREAD_TIMELINE_START", param);
            }
        }
        // タイムライン編集
        else if (screenName.equals("TimelineEditFragment")) {
            if (action.equals("timeline_edit_get")) {
                // Request code 1000 tells the activity result that the picked image belongs to
                // timeline editing; settings use 1001 and the web file chooser 1002.
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, 1000);
            } else if (action.equals("timeline_edit_remove")) {
                sendRequest("TIMELINE_REMOVE_REQUEST_START", null);
            }
        }
        // チケット一覧
        else if (screenName.equals("TicketListFragment")) {
            if (action.equals("update_ticket")) {
                // The same update_ticket action sends TICKET_REQUEST here but
                // TICKET_DETAIL_REQUEST from the detail screen.
                sendRequest("TICKET_REQUEST", null);
            }
        }
        // チケット詳細
        else if (screenName.equals("TicketDetailFragment")) {
            if (action.equals("update_ticket")) {
                sendRequest("TICKET_DETAIL_REQUEST", null);
            } else if (action.equals("update_read_ticket")) {
                Bundle bundle = (Bundle) data;
                String ticketId = bundle.getString("TICKET_ID", "");
                // A missing TICKET_ID gives an empty id, e.g. users_id=34&id=.
                String parameter = "users_id=" + userInfo.getUserId() + "&id=" + ticketId;
                sendRequest("TICKET_READ_REQUEST", parameter);
            }
        }
        // お知らせ
        else if (screenName.equals("NewsDetailFragment")) {
            if (action.equals("open_news")) {
                Bundle bundle = (Bundle) data;
                int newsId = bundle.getInt("NEWS_ID");
                // Opening a news item sends a news_id query; marking it read instead goes through
                // sendJsonRequest with the news type and the id as text.
                String parameter = "news_id=" + String.valueOf(newsId);
                sendRequest("OPEN_NEWS_REQUEST_START", parameter);
            }
            else if (action.equals("news_unread_update")) {
                Bundle bundle = (Bundle) data;
                int newsId = bundle.getInt("NEWS_ID");
                sendJsonRequest("news", String.valueOf(newsId));
            }
        }
        // WebView
        else if (screenName.equals("WebFragment")) {
            if (action.equals("open_file")) {
                // The chooser wraps the openable image picker under a localized title.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                i = Intent.createChooser(i, this.resources.getString(R.string.file_selection));
                startActivityForResult(i, 1002);
            }
        }
        // クーポン詳細
        else if (screenName.equals("CouponDetailFragment")) {
            if (action.equals("scratch_clear")) {
                Bundle bundle = (Bundle) data;
                // bundle.get accepts any stored type and its text form is sent, e.g.
                // id=7&scratched_flag=1.
                String parameter = "id=" + bundle.get("COUPON_ID") + "&scratched_flag=1";
                sendRequest("COUPON_SCRATCH_CLEAR_REQUEST_START", parameter);
            } else if (action.equals("COUPON_USE")) {
                Bundle bundle = (Bundle) data;
                // Unlike scratch_clear, the id here is read with getInt, which returns 0 when the
                // key is missing.
                sendRequest("COUPON_USE_REQUEST_START",
                        "id=" + String.valueOf(bundle.getInt("COUPON_ID")));
            } else if (action.equals("OPEN_URL")) {
                // Opens the reservation URL from appConfig in whatever app handles a view intent.
                Uri uri = Uri.parse(appConfig.getReserveUrl());
                Intent mainIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mainIntent);
            } else if (action.equals("CALLING")) {
                uri_tel = Uri.parse("tel:" + appConfig.getReserveTel());
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission;
                // without it startActivity throws a SecurityException.
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri_tel);
                startActivity(callIntent);
            } else if (action.equals("update_unread_coupon")) {
            } else if (action.equals("coupon_stamp_end")) {
                // 一定時間待ってからトップに戻り、クーポン画面へ遷移する
                try {
                    // Waits 5000 ms on the thread that delivered the event, then posts the
                    // navigation to the main looper so the fragment calls run on the UI thread.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // callAttempts is set before the pop and the move to the coupon screen.
                        callAttempts = 9;
                        fragmentManager.popBackStack("fragment_top", 0);
                        onLog("Drawer", "move_coupon", null);
                    }
                });
            }
        }
        // 店舗詳細
        else if (screenName.equals("ShopFragment")) {
            // FAVORITE_REGIST true selects the register request and false the delete request; both
            // send users_id and shops_id, e.g. users_id=34&shops_id=8.
            if (action.equals("FAVORITE_CHANGE")) {
                Bundle bundle = (Bundle) data;
                int shopsId = bundle.getInt("FAVORITE_ID");
                boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
                String favoriteEvent = isRegist ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                sendRequest(favoriteEvent, "users_id=" + userInfo.getUserId() + "&shops_id=" + String.valueOf(shopsId));
            }
        }
        // アクセス
        else if (screenName.equals("AccessFragment")) {
            // Same favorite handling as ShopFragment and SettingFragment.
            if (action.equals("FAVORITE_CHANGE")) {
                Bundle bundle = (Bundle) data;
                int shopsId = bundle.getInt("FAVORITE_ID");
                boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
                String favoriteEvent = isRegist ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                sendRequest(favoriteEvent, "users_id=" + userInfo.getUserId() + "&shops_id=" + String.valueOf(shopsId));
            } else if (action.equals("CALLING")) {
                // Here data is the phone number as a plain String.
                String tel = (String) data;
                uri_tel = Uri.parse("tel:" + tel);
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri_tel);
                startActivity(callIntent);
            }
            // open_map
            else if (action.equals("open_map")) {
                // 「z=16」は地図のズームレベル
                try {
                    Bundle bundle = (Bundle) data;
                    String location = bundle.getString("LOCATION");
                    // Uri.encode escapes the comma but keeps the parentheses, so location
                    // 35.5,139.25 and shop Cafe give geo:35.5,139.25?q=35.5%2C139.25(Cafe)&z=16;
                    // any exception, such as no map app, is swallowed.
                    String uri = "geo:" + location+ "?q=" + Uri.encode(location+ "(" + bundle.getString("SHOP_NAME") + ")") + "&z=16";
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(mapIntent);
                } catch (Exception e) {
                }
            }
            else if (action.equals("open_url")) {
            }
            // メーラー起動
            else if (action.equals("open_mail")) {
                Bundle bundle = (Bundle) data;
                String mail = bundle.getString("SHOP_MAIL", null);
                // A missing or empty address returns without starting anything.
                if (mail == null) {
                    return;
                }
                if (mail.length() == 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The message/rfc822 type limits the choice to mail apps, and the address is
                // passed as a one-element array in EXTRA_EMAIL.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                startActivity(intent);
            }
        }
        // マイページ
        else if (screenName.equals("MemberCardNewFragment")) {
            // Any action other than update_timeline from this screen sends the name update
            // request.
            if (action.equals("update_timeline")) {
                sendRequest("UPDATE_TIMELINE_LIST", null);
            } else {
                sendRequest("SETTING_NAME_REQUEST_START", null);
            }
        }
        // 設定
        else if (screenName.equals("SettingFragment")) {
            if (action.equals("setting_img_get")) {
                // Request code 1001 marks the result as the settings profile image.
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(i, 1001);
            } else if (action.equals("setting_img_regist")) {
                sendRequest("SETTING_IMAGE_REQUEST_START", null);
            } else if (action.equals("update_name")) {
                sendRequest("SETTING_NAME_REQUEST_START", null);
            } else if (action.equals("update_gender")) {
                sendRequest("SETTING_GENDER_REQUEST_START", null);
            } else if (action.equals("update_age")) {
                sendRequest("SETTING_AGE_REQUEST_START", null);
            } else if (action.equals("update_work")) {
                sendRequest("SETTING_WORK_REQUEST_START", null);
            } else if (action.equals("update_attr1")) {
                sendRequest("SETTING_ATTR1_REQUEST_START", null);
            } else if (action.equals("update_attr2")) {
                sendRequest("SETTING_ATTR2_REQUEST_START", null);
            } else if (action.equals("setting_regist_birth")) {
                sendRequest("SETTING_BIRTH_REQUEST_START", null);
            }
            // 公開設定の更新
            else if (action.equals("PUBLISH_UPDATE")) {
                // Each settings action maps to one request with no parameter, so the data sent
                // comes from state kept elsewhere.
                sendRequest("SETTING_PUBLISH_REQUEST_START", null);
            }
            // お気に入り変更
            else if (action.equals("FAVORITE_CHANGE")) {
                Bundle bundle = (Bundle) data;
                int shopsId = bundle.getInt("FAVORITE_ID");
                boolean isRegist = bundle.getBoolean("FAVORITE_REGIST");
                String favoriteEvent = isRegist ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
                sendRequest(favoriteEvent, "users_id=" + userInfo.getUserId() + "&shops_id=" + String.valueOf(shopsId));
            }
        }
        //　datepicker
        else if (screenName.equals("DatePickerDialog")) {
            // The birthday picker sends the same request as the settings screen's
            // setting_regist_birth.
            if (action.equals("setting_regist_birth")) {
                sendRequest("SETTING_BIRTH_REQUEST_START", null);
            }
        }
        // ビーコンお知らせ
        else if (action.equals("beacon_notice")) {
            // Reached only when screenName matched none of the screen branches above.
            int beacon_id = ((Bundle) data).getInt("BEACON_ID");
            String parameter = "users_id=" + userInfo.getUserId() + "&ibeacons_id=" + String.valueOf(beacon_id);
            sendRequest("BEACON_NOTICE_REQUEST", parameter);
        }
        // ずっとライド
        else if (action.equals("zuttoride_login")) {
            Bundle bundle = (Bundle) data;
            String memberCd = bundle.getString("USER_MOBILE");
            String memberName = bundle.getString("USER_NAME");
            String mobileNo = userInfo.getUserId();
            // The parameter starts with an ampersand; member_cd comes from USER_MOBILE,
            // member_name from USER_NAME and mobile_number from the stored user id.
            String parameter = "&member_cd=" + memberCd + "&member_name=" + memberName + "&mobile_number=" + mobileNo;
            sendRequest("ZUTTORIDE_LOGIN", parameter);
        }
        // default
        else {
            // In this last branch only get_zuttoride_member_info sends a request; any other
            // unmatched event is ignored.
            if (action.equals("get_zuttoride_member_info")) {
                sendRequest("GET_ZUTTORIDE_MEMBER_INFO", null);
            }
        }
    }
}

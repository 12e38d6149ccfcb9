/*
 * Runs the app's main activity, which swaps fragments in response to navigation button events.
 * onEvent does the routing. It reads the button's move target, creates or reuses the matching
 * fragment kept in a field, and fills one shared Bundle. It then shows or replaces that fragment,
 * opens a URL, or fires an external intent. Targets that need server data first set canCommit and
 * flagS, show a loading indicator and send a named request through apiClient, with this activity
 * as callback. Two nested web clients read a PIN from a loaded page, and an AsyncTask extracts
 * common.zip before a template unzip task runs.
 */
package jp.gartador.copro;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.dialog.NavigationButton.MoveTarget;
import jp.gartador.copro.common.fragment.BaseFragment;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.FavoriteResponse;
import jp.gartador.copro.config.MemberInfoList;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.fragment.AccessFragment;
import jp.gartador.copro.fragment.CategoryFragment;
import jp.gartador.copro.fragment.CouponListFragment;
import jp.gartador.copro.fragment.HistoryFragment;
import jp.gartador.copro.fragment.IntroduceFragment;
import jp.gartador.copro.fragment.MemberCardFragment;
import jp.gartador.copro.fragment.MemberCardFragment2;
import jp.gartador.copro.fragment.MenuCategoryFragment;
import jp.gartador.copro.fragment.NavigationFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.NewsFragment2;
import jp.gartador.copro.fragment.PointDetailFragment;
import jp.gartador.copro.fragment.PointFragment;
import jp.gartador.copro.fragment.SettingFragment;
import jp.gartador.copro.fragment.ShopChoiceFragment;
import jp.gartador.copro.fragment.StampFragment;
import jp.gartador.copro.fragment.TimelineEditFragment;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.prefs.AppPreferences;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;

public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconManager.BeaconListener, BaseFragment.FragmentCallback,
        NewsDialogFragment.Listener, NetworkClient.ResponseCallback {

    /**
     * Shared by every instance. Its user id is appended to almost every request that onEvent
     * sends, so it must be set before any navigation that sends one.
     */
    public static UserDataStore userInfo;
    public static boolean callQueueDone;
    public static boolean debugMode;
    /**
     * Its list decides MOVE_AD and MOVE_SHOPNEWS: when it is null or empty, both targets fall back
     * to the category screen.
     */
    public static FavoriteResponse favoriteResponse = new FavoriteResponse();
    /**
     * Cleared at the start of MOVE_M2M, before the member info requests for the stored ids are
     * sent.
     */
    public static MemberInfoList cardList = new MemberInfoList();
    public boolean active;
    public jp.gartador.copro.fragment.registration.RegistrationFragment registrationFragment;
    public jp.gartador.copro.fragment.shop.MyShopListFragment myListShopFragment;
    public jp.gartador.copro.fragment.mylist.MyListShopFragment detailFragment;
    public jp.gartador.copro.fragment.registration.RegistrationFragment2 futurePayFragment;
    public jp.gartador.copro.fragment.shop.AppSearchOmiseFragment appSearchOmiseFragment;
    public jp.gartador.copro.fragment.mylist.OmiseSearchFragment appSearchWagamachiFragment;
    public MemberCardFragment2 memberFragment;
    public IntroduceFragment introduceFragment;
    public SettingFragment settingFragment;
    public NavigationFragment navigationFragment;
    public WebFragment webFragment;
    public jp.gartador.copro.fragment.roadservice.LoadServiceFragment aboutFragment;
    public PointFragment pointFragment;
    public PointDetailFragment pointDetailFragment;
    public jp.gartador.copro.fragment.roadservice.RoadServiceInputFragment addressFragment;
    public jp.gartador.copro.fragment.roadservice.MemberLoginFragment zuttorideLoginFragment;
    public jp.gartador.copro.fragment.roadservice.ListMemberCardFragment listMemberCardFragment;
    /**
     * Sends the named requests issued by onEvent, passing this activity as the
     * NetworkClient.ResponseCallback.
     */
    public NetworkClient apiClient;
    public boolean appInstalled;
    /**
     * Sent as apps_id in news requests. It is also the key for the stored auth token that
     * MOVE_POINT checks.
     */
    public String appId;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private MemberCardFragment memberCardFragment;
    private TopFragment splashFragment;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    private TimelineEditFragment cartListFragment;
    private NewsFragment2 newsFragment;
    /**
     * MOVE_WEB calls dismissSplash only while this is non-null.
     */
    private NewsDialogFragment adDialogFragment;
    private jp.gartador.copro.fragment.ticket.TicketListFragment ticketListFragment;
    private CouponListFragment couponFragment;
    private jp.gartador.copro.fragment.ctc.CtcFavoriteFragment ctcFavoriteFragment;
    private jp.gartador.copro.fragment.ctc.CtcMypageFragment ctcMypageFragment;
    private jp.gartador.copro.fragment.roadservice.RoadServiceFragment roadServiceFragment;
    public boolean authenticated;
    public DrawerLayout drawerLayout;
    public DrawerMenuView drawerMenuView;
    public int currentIndex;
    public boolean footerInsideMenu;
    public final String logTag;
    private boolean callDialogShowing;
    public boolean isFirstRun;
    public boolean isFavorite;
    boolean isBackEnabled;
    int retryCount2;
    public final int loginRequestCode;
    public final int requestCodeSecond;
    public final int requestCodeCamera;
    /**
     * Set to true, together with canCommit, by the targets that send a request rather than showing
     * a fragment directly.
     */
    public boolean flagS;
    public float density;
    /**
     * While true, onEvent returns at once; onEvent sets it before handling any target.
     */
    private boolean adShowing;
    public boolean isPaused2;
    public String lastUrl2;
    public boolean canCommit;
    public boolean isScrolled;
    /**
     * Incremented by MOVE_SHOPCODE on every call, and by the two app search targets only when
     * their gate lets them navigate.
     */
    public int moveCounter;
    public boolean isAutoPlay;
    /**
     * Chooses which of the two A2W URL resources MOVE_A2W loads.
     */
    public boolean use976Urls;
    /**
     * MOVE_M2M sets it once per stored id, so after the loop it reflects only the last id. The
     * delayed check then uses it to decide whether to show the member card list.
     */
    public boolean isCollapsed;
    public boolean isEditMode;
    public boolean changed;
    /**
     * Together with hasWagamachiView, this picks which list MOVE_SHOPCODE opens and which list the
     * confirm dialog reloads. The shop list wins when both flags are true.
     */
    public boolean hasShopListView;
    public boolean hasWagamachiView;

    /**
     * Receives the alert raised by the script that PageWebViewClient injects. The alert text is
     * the first code element's content, which is handed to introduceFragment as a Twitter PIN.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The web view is hidden on every alert, even an empty one.
            webView.setVisibility(View.INVISIBLE);

            // Returning true tells the WebView the alert is handled here, so it shows no dialog of
            // its own, even when there is no text to submit.
            if (message == null || message.length() == 0) {
                return true;
            }
            introduceFragment.submitTwitterPin(message);
            return true;
        }
    }
    /**
     * Shows a spinner while a page loads. After each load it injects script that alerts the text
     * of the first code element, which JsAlertChromeClient then reads.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built on the first page start and reused for every later load.
            if(progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // hide keeps the dialog instance so the next onPageStarted can show it again.
            progressDialog.hide();
            // Runs inside the loaded page. If the page has a code element, the text of its first
            // child node is raised through alert and arrives in onJsAlert.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When authUrl is null, every URL loads unchanged.
            if(authUrl != null) {
                // The Twitter authorize page is replaced by the stored auth URL
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    url = authUrl;
                }
            }
            // Loading the URL here and returning true keeps all navigation inside this WebView
            // rather than handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Runs extractCommonZip on a background thread, then on the main thread either reports an
     * error or starts TemplateUnzipTask. It uses the raw AsyncTask type, so parameters arrive as
     * Object[] and the result as Object.
     */
    public class ZipExtractTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast requires execute to be called with a String array; the strings themselves
            // are never read.
            return extractCommonZip((String[])objects);
        }

        @Override
        protected void onPostExecute(Object passwordInfo) {
            // extractCommonZip always returns null, so the value passed on is null.
            onZipExtracted( (String)passwordInfo );
        }

        protected void onZipExtracted(String password) {
            super.onPostExecute(password);
            // A retry count above three (for example 4) shows the zip error and stops. At three or
            // fewer, the template archive is unzipped next.
            if(extractRetries > 3){
                showZipError();
            } else {
                new TemplateUnzipTask().execute(new String[0]);
            }
        }
        /**
         * Opens common.zip in the download directory and applies the configured password only if
         * the archive is encrypted. Every entry name is checked before anything is extracted into
         * the cache directory.
         */
        protected String extractCommonZip(String... strings) {
            String zipFileLocation = downloadDir + "/common.zip";
            String destinationDir = cacheDir;
            AppConfig appConfig = AppConfig.getInstance();
            String rawPassword = appConfig.getZipPassword();
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(zipFileLocation);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(rawPassword);
                }
                File baseDir = new File(destinationDir);
                // All entries are checked before any is written, so one rejected name means no
                // entry from this archive is extracted.
                for (Object header : zipFile.getFileHeaders()) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideDir(baseDir, entryName)) {
                        // Throwing here jumps to the ZipException handler and skips extractAll.
                        throw new ZipException("Entry is outside of the target dir: " + entryName);
                    }
                }
                zipFile.extractAll(destinationDir);
            } catch (ZipException error) {
            } catch (IOException error) {}
            // The result is null whether extraction succeeded or failed.
            return null;
        }

        /**
         * Both paths are resolved canonically, so '..' segments and symbolic links are followed
         * before comparing. Example: base /data/cache with entry ../x resolves to /data/x. That
         * neither equals the base nor starts with /data/cache/, so the entry is rejected.
         */
        private boolean isInsideDir(File baseDir, String entryName) throws IOException {
            String basePath = baseDir.getCanonicalPath();
            String entryPath = new File(baseDir, entryName).getCanonicalPath();
            // Appending the separator stops a sibling directory such as /data/cache2 from matching
            // the prefix /data/cache.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // An entry that resolves to the base directory itself, such as '.', is accepted.
            return entryPath.equals(basePath) || entryPath.startsWith(prefix);
        }
    }

   /**
    * Asks before clearing a shop's user data. On confirm, it clears the data for appInfo's shop
    * code and id, then reloads whichever list view is active.
    */
   public void showConfirmDialog(String title, String message, String buttonLabel, String cancelLabel, final ShopAppInfoList appInfo) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        clearUserData(appInfo.getShopCode(), String.valueOf(appInfo.getId()));
                        // The shop list takes precedence when both flags are set; with neither
                        // set, nothing is reloaded.
                        if(hasShopListView){
                            myListShopFragment.reloadShops();
                        } else if(hasWagamachiView){
                            detailFragment.reloadItems();
                        }
                    }
                }).setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
        // Applied after show, so back-press and outside touches cannot close the dialog; only its
        // two buttons do.
        dialog.setCancelable(false);
        // The message view exists only after show has built the dialog, which is why it is centred
        // here and not in the builder.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Each branch does one of three things: it prepares nextFragment for the shared tail, sends a
     * request and leaves nextFragment null, or acts directly and returns. shouldNavigateToFooter
     * and shouldNavigateToFragment act as gates keyed by a fragment tag; a false result leaves
     * nothing to show. The tail shows or replaces nextFragment, opens a URL for web-type targets,
     * starts a browser for MOVE_OPENWEB, or else calls clearPending.
     */
    @Override
    public void onEvent(String url, NavigationButton directButton) {
        BaseFragment nextFragment = null;
        boolean useReplace = false;
        if (this.adShowing) {
            return;
        }
        this.adShowing = true;
        // The timeline edit fragment reference is dropped on every navigation that gets past the
        // guard.
        if (this.cartListFragment != null) {
            this.cartListFragment = null;
        }
        // This one bundle collects arguments in every branch and is attached to nextFragment at
        // the end. Keys written before the tail reach whichever fragment is shown.
        final Bundle arguments = new Bundle();
        // Every target starts with the button's left and right navigation types. MOVE_AD and
        // MOVE_SHOPNEWS may overwrite both with -1.
        arguments.putInt("LEFT_NAVIGATION", directButton.leftButtonType.getValue());
        arguments.putInt("RIGHT_NAVIGATION", directButton.rightButtonType.getValue());
        CategoryFragment categoryFragment;
        if (directButton.moveTarget == MoveTarget.MOVE_HOME) {
            // popBackStack with flag 0 pops everything above the top entry but keeps that entry.
            // If the gate refuses, the home screen reloads in place.
            if (shouldNavigateToFooter(directButton, "fragment_top")) {
                clearPending();
                getSupportFragmentManager().popBackStack("fragment_top", 0);
            } else {
                this.splashFragment.reloadHome();
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MEMBER) {
            if (shouldNavigateToFooter(directButton, "fragment_member")) {
               // The member fragment is kept between calls, so repeated taps reuse the same
               // instance.
               if (this.memberFragment == null) {
                    this.memberFragment = new MemberCardFragment2();
                    this.memberFragment.setCallback(this);
                }
                arguments.putInt("MEMBER_ID", 1);
                nextFragment = this.memberFragment;

             }
        } else if (directButton.moveTarget == MoveTarget.MOVE_STAMP) {
            if (shouldNavigateToFooter(directButton, "fragment_stamp")) {
                if (this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setCallback(this);
                }
                // nextFragment stays null on this path, so the tail ends in clearPending. The
                // stamp fragment is only prepared here, and the request is sent with this activity
                // as callback.
                canCommit = true;
                flagS = true;
                showLoading(true);
                this.apiClient.sendRequest("STAMP_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_HISTORY) {
            if (shouldNavigateToFooter(directButton, "fragment_history")) {
                if (this.historyFragment == null) {
                    this.historyFragment = new HistoryFragment();
                    this.historyFragment.setCallback(this);
                }
                canCommit = true;
                flagS = true;
                showLoading(true);
                this.apiClient.sendRequest("TIMELINE_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_NEWS) {
            if (shouldNavigateToFooter(directButton, "fragment_news")) {
                if (this.newsFragment == null) {
                    this.newsFragment = new NewsFragment2();
                    this.newsFragment.setCallback(this);
                }
                canCommit = true;
                flagS = true;

                showLoading(true);
                getResources();

                // Unlike the stamp and timeline requests, the news request also carries apps_id.
                this.apiClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + this.appId + "&users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_WEB) {
            // Here MOVE_WEB only dismisses the splash, and only when an ad dialog exists. The tail
            // then opens the target URL through openUrlOrFragment.
            if (shouldNavigateToFragment(directButton, "fragment_web") && this.adDialogFragment != null) {
                dismissSplash();
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_FRIENDS) {
            if (shouldNavigateToFooter(directButton, "fragment_introduce")) {
                if (this.introduceFragment == null) {
                    this.introduceFragment = new IntroduceFragment();
                    this.introduceFragment.setCallback(this);
                }
                nextFragment = this.introduceFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_COUPON) {
            if (shouldNavigateToFooter(directButton, "fragment_coupon")) {
                if (this.couponFragment == null) {
                    this.couponFragment = new CouponListFragment();
                    this.couponFragment.setCallback(this);
                }
                canCommit = true;
                flagS = true;
                showLoading(true);
                // The coupon request sends no parameter string and names a second response key
                // instead.
                this.apiClient.sendRequest("APPS_REQUEST_COUPON", this, null, "COUPON_REQUEST_IN_APP");
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_ACCESS) {
            if (shouldNavigateToFooter(directButton, "fragment_access")) {
                // The access and settings screens go through replaceFragment, because useReplace
                // is set, rather than through showFragment.
                arguments.putInt("INFO_ID", -1);
                AccessFragment accessFragment = new AccessFragment();
                nextFragment = accessFragment;
                accessFragment.setCallback(this);
                useReplace = true;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MENU) {
            // The menu gate is keyed by the passed url instead of a fixed fragment tag.
            if (shouldNavigateToFooter(directButton, url)) {
                MenuCategoryFragment menuCategoryFragment = new MenuCategoryFragment();
               nextFragment = menuCategoryFragment;
                menuCategoryFragment.setCallback(this);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_SETTING) {
            if (shouldNavigateToFooter(directButton, "fragment_setting")) {
                this.settingFragment = new SettingFragment();
                this.settingFragment.setCallback(this);
                nextFragment = this.settingFragment;
                useReplace = true;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MAIL) {
            // Builds an email intent addressed to the button target, then returns before the tail,
            // so nothing is shown or cleared.
            Intent mailIntent = new Intent();
            mailIntent.setAction("android.intent.action.SEND");
            mailIntent.setType("message/rfc822");
            mailIntent.putExtra("android.intent.extra.EMAIL", new String[]{directButton.target});
            startActivity(mailIntent);
            return;
        } else if (directButton.moveTarget == MoveTarget.MOVE_TEL) {
            // Records whether the call permission is still missing at the moment the call
            // confirmation is shown.
            this.callDialogShowing = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
            showCallConfirm(directButton.target);
            return;
        } else if (directButton.moveTarget == MoveTarget.MOVE_POINT) {
            // A non-empty stored auth token for this app leads to a point request; an empty one
            // shows the point fragment instead. getAuthToken must not return null here, since
            // equals is called on its result.
            if(!AppPreferences.getInstance(appContext).getAuthToken(this.appId).equals("")) {
                if(pointDetailFragment == null){
                    pointDetailFragment = new PointDetailFragment();
                    pointDetailFragment.setCallback(this);
                }
                showLoading(true);

                this.apiClient.sendRequest("GET_POINT", this, "&users_id=" + userInfo.getUserId(), "GET_POINT_RESULT");
            } else {
                if (shouldNavigateToFooter(directButton, "fragment point")) {
                    if (pointFragment == null) {
                        pointFragment = new PointFragment();
                        pointFragment.setCallback(this);
                    }
                    nextFragment = pointFragment;
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_SEARCH) {
            if (shouldNavigateToFooter(directButton, "fragment_category")) {
                // A fresh Bundle has no shop_id, so getInt returns 0 and 0 is stored.
                arguments.putInt("shop_id", arguments.getInt("shop_id"));
                arguments.putBoolean("memberToShop", false);
                categoryFragment= new CategoryFragment();
                nextFragment = categoryFragment;
                nextFragment.setArguments(arguments);
                categoryFragment.setCallback(this);
                useReplace = true;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_TICKET) {
            if (shouldNavigateToFooter(directButton, "fragment_ticket_list")) {
                // The ticket list is recreated on every call, unlike the cached stamp and history
                // fragments.
                this.ticketListFragment = new jp.gartador.copro.fragment.ticket.TicketListFragment();
                this.ticketListFragment.setCallback(this);
                canCommit = true;
                flagS = true;
                showLoading(true);
                this.apiClient.sendRequest("TICKET_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_FUTUREPAY) {
            if (shouldNavigateToFooter(directButton, "fragment_futurepay_detail")) {
                // The screen depends on how much of the profile is filled in. A missing name or
                // birthday goes to registration. Name and birthday without a card number go to the
                // FuturePay top screen, and all three go to the detail screen. Example: name set,
                // birthday empty → RegistrationFragment2.
                if ((userInfo.getUserName() != null) && (userInfo.getUserName().length() != 0)) {
                    if ((userInfo.getBirthday() != null) && (userInfo.getBirthday().length() != 0)) {
                        if ((userInfo.getFuturePayCardNumber() != null) && (userInfo.getFuturePayCardNumber().length() != 0)) {
                            jp.gartador.copro.fragment.futurepay.FuturepayDetailFragment futurepayDetailFragment = new jp.gartador.copro.fragment.futurepay.FuturepayDetailFragment();
                            nextFragment = futurepayDetailFragment;
                            futurepayDetailFragment.setCallback(this);
                        } else {
                            jp.gartador.copro.fragment.futurepay.FuturePayTopFragment futurePayTopFragment = new jp.gartador.copro.fragment.futurepay.FuturePayTopFragment();
                            nextFragment = futurePayTopFragment;
                            futurePayTopFragment.setCallback(this);
                            // Tells the top screen whether the related app is installed.
                            arguments.putBoolean("INSTALL", this.appInstalled);
                        }
                    } else {
                        if (this.futurePayFragment == null) {
                            this.futurePayFragment = new jp.gartador.copro.fragment.registration.RegistrationFragment2();
                            this.futurePayFragment.setCallback(this);
                        }
                        nextFragment = this.futurePayFragment;
                    }
                } else {
                    if (this.futurePayFragment == null) {
                        this.futurePayFragment = new jp.gartador.copro.fragment.registration.RegistrationFragment2();
                        this.futurePayFragment.setCallback(this);
                    }
                    nextFragment = this.futurePayFragment;
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_OPENAPP) {
            // The target must contain a colon. The part before it is the package name, and both
            // parts are passed to isAppInstalled.
            String[] openApp = directButton.target.split(":");
            if (isAppInstalled(openApp[0], openApp[1])) {
                try {
                    // Any exception thrown while launching is caught and ignored.
                    startActivity(getPackageManager().getLaunchIntentForPackage(openApp[0]));
                } catch (Exception e) {
                }
            } else {
                // When the app is not installed, the Google Play page for that package is opened
                // in a viewer.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + openApp[0])));
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_DRAWER) {
            // Toggles the left drawer and returns after clearPending, skipping the tail.
            if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                this.drawerLayout.openDrawer(Gravity.LEFT);
            }
            clearPending();
            return;
        } else if (directButton.moveTarget == MoveTarget.MOVE_WEB_SELECTED) {
            if (shouldNavigateToFooter(directButton, "fragment_choice")) {
                ShopChoiceFragment shopChoiceFragment = new ShopChoiceFragment();
                nextFragment = shopChoiceFragment;
                shopChoiceFragment.setCallback(this);
                // The same choice fragment serves both web and access selection; CHOICE_ID 1 means
                // web and 2 means access.
                arguments.putInt("CHOICE_ID", 1);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_ACCESS_SELECTED) {
            if (shouldNavigateToFooter(directButton, "fragment_choice")) {
                ShopChoiceFragment shopChoiceFragment = new ShopChoiceFragment();
                nextFragment = shopChoiceFragment;
                shopChoiceFragment.setCallback(this);
                arguments.putInt("CHOICE_ID", 2);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MEACA) {
            if (shouldNavigateToFooter(directButton, "fragment_member_card")) {
                this.memberCardFragment = new MemberCardFragment();
                this.memberCardFragment.setCallback(this);
                nextFragment = memberCardFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_A2W) {
            if (shouldNavigateToFooter(directButton, url)) {
                if (use976Urls){
                    arguments.putString("MOVE_URL", this.resources.getString(R.string.a2w_url_976));
                } else {
                    arguments.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_a2w_url));
                }
                this.webFragment = new WebFragment();
                this.webFragment.setArguments(arguments);
                this.webFragment.setCallback(this);
                nextFragment = this.webFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M2W) {
            if (shouldNavigateToFooter(directButton, url)) {
                arguments.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_m2w_url));
                this.webFragment = new WebFragment();
                this.webFragment.setArguments(arguments);
                this.webFragment.setCallback(this);
                nextFragment = this.webFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M1M) {
            if (shouldNavigateToFooter(directButton, url)) {
                this.roadServiceFragment = new jp.gartador.copro.fragment.roadservice.RoadServiceFragment();
                this.roadServiceFragment.setCallback(this);
                nextFragment = this.roadServiceFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M2M) {
            if (shouldNavigateToFooter(directButton, url)) {
                cardList.clear();
                // Stored user ids come as one comma-separated string. For an empty string, split
                // returns one empty element, not an empty array. So the else branch runs only when
                // the string holds nothing but commas.
                final String[] token = AppPreferences.getInstance(appContext).getArrayUser().split(",");
                String zutToken;
                if (token.length != 0) {
                    for (int i = 0; i < token.length; i++) {
                        zutToken = AppPreferences.getInstance(appContext).getZuttorideToken(token[i]);
                        // An id with no stored token opens the login screen; an id with a token
                        // sends a member info request. With several ids, both can happen in one
                        // pass.
                        if (zutToken.equals("")) {
                            isCollapsed = false;
                            isEditMode = false;
                            arguments.putBoolean("ICON_MENU", true);
                            this.zuttorideLoginFragment = new jp.gartador.copro.fragment.roadservice.MemberLoginFragment();
                            this.zuttorideLoginFragment.setArguments(arguments);
                            this.zuttorideLoginFragment.setCallback(this);
                            showFragment(this.zuttorideLoginFragment, "fragment_zuttoride_member_login");
                        } else {
                            isCollapsed = true;
                            showLoading(true);
                            this.apiClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, "&token=" + zutToken + "&mobile_number=" + userInfo.getUserId(), null);
                        }
                    }
                    // Runs once, 1000 ms after this call, and is not tied to any response
                    // arriving. It shows the cached member card list only if isCollapsed is still
                    // true at that moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isCollapsed){
                                if (listMemberCardFragment == null) {
                                    listMemberCardFragment = new jp.gartador.copro.fragment.roadservice.ListMemberCardFragment();
                                    listMemberCardFragment.setArguments(arguments);
                                    listMemberCardFragment.setCallback(RootActivityImpl.this);
                                }
                                showFragment(listMemberCardFragment, "fragment_list_member_car");
                            }

                        }
                    }, 1000L);
                } else {
                    this.zuttorideLoginFragment = new jp.gartador.copro.fragment.roadservice.MemberLoginFragment();
                    this.zuttorideLoginFragment.setArguments(arguments);
                    this.zuttorideLoginFragment.setCallback(this);
                    showFragment(this.zuttorideLoginFragment, "fragment_zuttoride_member_login");
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M3M) {
            // This path has no gate. It always posts the 'stamp' flag and sends the stamp request,
            // but it does not set flagS.
            if (stampFragment == null) {
                stampFragment = new StampFragment();
                stampFragment.setCallback(this);
            }
            canCommit = true;
            showLoading(true);
            postFlag("stamp");
            this.apiClient.sendRequest("STAMP_REQUEST", this, "users_id=" + userInfo.getUserId(), null);
        } else if (directButton.moveTarget == MoveTarget.MOVE_M4M) {
            if (shouldNavigateToFooter(directButton, url)) {
                arguments.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_column_url));
                this.webFragment = new WebFragment();
                this.webFragment.setArguments(arguments);
                this.webFragment.setCallback(this);
                nextFragment = this.webFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_M5M) {
            if (shouldNavigateToFooter(directButton, url)) {
                // A new news fragment is created on each call, replacing any cached one.
                this.newsFragment = new NewsFragment2();
                this.newsFragment.setCallback(this);
                showLoading(true);
                canCommit = true;
                this.apiClient.sendRequest("NEWS_REQUEST", this, "apps_id=" + this.appId + "&users_id=" + userInfo.getUserId(), null);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_C2M) {
            if (shouldNavigateToFooter(directButton, url)) {
                MenuCategoryFragment menuCategoryFragment2 = new MenuCategoryFragment();
                nextFragment = menuCategoryFragment2;
                menuCategoryFragment2.setCallback(this);
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MEACA) {
            if (!findVisibleFragmentTag().equals("MOVE_MEMBER") && !findVisibleFragmentTag().equals("fragment_member")) {
                if (shouldNavigateToFooter(directButton, "fragment_member_card")) {
                    if (this.memberCardFragment == null) {
                        this.memberCardFragment = new MemberCardFragment();
                        this.memberCardFragment.setCallback(this);
                    }
                    arguments.putInt("MEMBER_ID", 1);
                    nextFragment = memberCardFragment;
                }
            } else {
                fragmentManager.popBackStack();
                return;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_AD) {
            // Because && binds tighter than ||, the category screen is used when the list is
            // empty, the list is null, or extension1 is absent. Otherwise the value of extension1
            // decides the route.
            if (favoriteResponse.getList() != null && favoriteResponse.getList().size() == 0 || favoriteResponse.getList() == null || findJsonString("extension1") == null) {
               if (shouldNavigateToFooter(directButton, "fragment_category")) {
                    arguments.putInt("shop_id", arguments.getInt("shop_id"));
                    arguments.putBoolean("memberToShop", false);
                    categoryFragment= new CategoryFragment();
                    nextFragment = categoryFragment;
                    nextFragment.setArguments(arguments);
                    categoryFragment.setCallback(this);
                    useReplace = true;
                }
            } else {
                url = findJsonString("extension1");
                // 'MULTI' opens the favourite picker with isAD true. Any other value becomes the
                // button target, which the tail opens as a URL with navigation types -1 and ACCESS
                // "1".
                if (url.equals("MULTI")) {
                    if (shouldNavigateToFooter(directButton, "fragment_ctc_favorite")) {
                        this.ctcFavoriteFragment = new jp.gartador.copro.fragment.ctc.CtcFavoriteFragment();
                        this.ctcFavoriteFragment.setCallback(this);
                        arguments.putBoolean("isAD", true);
                        nextFragment = this.ctcFavoriteFragment;
                    }
                } else {
                    directButton.target = url;
                    arguments.putString("ACCESS", "1");
                    arguments.putInt("LEFT_NAVIGATION", -1);
                    arguments.putInt("RIGHT_NAVIGATION", -1);
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_SHOPNEWS) {
            // Same routing as MOVE_AD, driven by extension2; the favourite picker gets isAD false.
            if (favoriteResponse.getList() != null && favoriteResponse.getList().size() == 0 || favoriteResponse.getList() == null || findJsonString("extension2") == null) {
                if (shouldNavigateToFooter(directButton, "fragment_category")) {
                    arguments.putInt("shop_id", arguments.getInt("shop_id"));
                    arguments.putBoolean("memberToShop", false);
                    categoryFragment= new CategoryFragment();
                    nextFragment = categoryFragment;
                    nextFragment.setArguments(arguments);
                    categoryFragment.setCallback(this);
                    useReplace = true;
                }
            } else {
                url = findJsonString("extension2");
                if (url.equals("MULTI")) {
                    if (shouldNavigateToFooter(directButton, "fragment_ctc_favorite")) {
                        this.ctcFavoriteFragment = new jp.gartador.copro.fragment.ctc.CtcFavoriteFragment();
                        this.ctcFavoriteFragment.setCallback(this);
                        arguments.putBoolean("isAD", false);
                        nextFragment = this.ctcFavoriteFragment;
                    }
                } else {
                    directButton.target = url;
                    arguments.putString("ACCESS", "1");
                    arguments.putInt("LEFT_NAVIGATION", -1);
                    arguments.putInt("RIGHT_NAVIGATION", -1);
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_MYPAGE) {
            if (shouldNavigateToFooter(directButton, "fragment_ctc_mypage")) {
                this.ctcMypageFragment = new jp.gartador.copro.fragment.ctc.CtcMypageFragment();
                this.ctcMypageFragment.setCallback(this);
                arguments.putBoolean("isRegist", false);
                nextFragment = this.ctcMypageFragment;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_APILINK) {
            // Only marks the bundle; the tail then opens the button target through
            // openUrlOrFragment.
            arguments.putInt("IS_APILINK", 1);
        } else if (directButton.moveTarget == MoveTarget.MOVE_SHOPCODE) {
            // Favourites are sent and the counter is bumped even when neither list flag is set and
            // nothing is shown.
            sendFavorites();
            this.moveCounter++;
            if(hasShopListView) {
                if (shouldNavigateToFooter(directButton, "fragment_my_list_shop")) {
                    if (this.myListShopFragment == null) {
                        this.myListShopFragment = new jp.gartador.copro.fragment.shop.MyShopListFragment();
                        this.myListShopFragment.setCallback(this);
                    }
                    isScrolled = true;
                    nextFragment = this.myListShopFragment;
                }
            }else if(hasWagamachiView) {
              if (shouldNavigateToFooter(directButton, "fragment_my_list_shop_wagamachi")) {
                    if (this.detailFragment == null) {
                        this.detailFragment = new jp.gartador.copro.fragment.mylist.MyListShopFragment();
                        this.detailFragment.setCallback(this);
                    }
                    isScrolled=true;
                    nextFragment = this.detailFragment;
                }
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_OMISEAPP) {
            if (shouldNavigateToFooter(directButton, "fragment_app_search_omise")) {
                if (this.appSearchOmiseFragment == null) {
                    this.appSearchOmiseFragment = new jp.gartador.copro.fragment.shop.AppSearchOmiseFragment();
                    this.appSearchOmiseFragment.setCallback(this);
                }
                isScrolled = true;
                isAutoPlay = true;
                nextFragment = this.appSearchOmiseFragment;
                this.moveCounter++;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_WAGAMACHIAPP) {
            if (shouldNavigateToFooter(directButton, "fragment_app_search_wagamachi")) {
                if (this.appSearchWagamachiFragment == null) {
                    this.appSearchWagamachiFragment = new jp.gartador.copro.fragment.mylist.OmiseSearchFragment();
                    this.appSearchWagamachiFragment.setCallback(this);
                }
                isScrolled=true;
                isAutoPlay = true;
                nextFragment = this.appSearchWagamachiFragment;
                this.moveCounter++;
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_C2W) {
            // Opens the fixed C2W URL directly. nextFragment stays null and this target is not in
            // the tail's URL list, so clearPending runs afterwards as well.
            openUrlOrFragment(this.resources.getString(R.string.c2w_url_976), arguments);
        }
        if (nextFragment != null) {
            // Arguments are attached only when the fragment is not currently visible, so a
            // fragment already on screen keeps its existing arguments.
            if (!nextFragment.isVisible()) {
                nextFragment.setArguments(arguments);
            }
            if (useReplace) {
                // Both paths tag the fragment with the move target's enum name, for example
                // MOVE_SETTING, rather than with the tag used by the gate.
                replaceFragment(nextFragment, directButton.moveTarget.name(), false, true);
            } else {
                showFragment(nextFragment, directButton.moveTarget.name());
            }
        } else if (directButton.moveTarget == MoveTarget.MOVE_WEB || ((directButton.moveTarget == MoveTarget.MOVE_AD && directButton.target != null && directButton.target.length() > 0) || ((directButton.moveTarget == MoveTarget.MOVE_SHOPNEWS && directButton.target != null && directButton.target.length() > 0) || directButton.moveTarget == MoveTarget.MOVE_APILINK))) {
            openUrlOrFragment(directButton.target, arguments);
        } else if (directButton.moveTarget == MoveTarget.MOVE_OPENWEB) {
            // The button target is handed to an external viewer as a URI.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(directButton.target)));
        } else {
            // Every other target that ends without a fragment, including those that only sent a
            // request, clears pending state here.
            clearPending();
        }
    }
}

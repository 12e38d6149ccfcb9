/*
 * Builds the root activity's fragment screens and sends the user to a first screen chosen from the
 * stored install state. checkInstallState reads the per-app install tag. An "APP_TRANSFER" tag is
 * closed out by marking the install finished and storing the shop list. Any other tag leads to
 * setUpFragments, which posts work to the main thread. That work builds the drawer, adds the
 * header, footer and top fragments, replays a pending beacon popup or push notification, then
 * replaces the container with a registration, shop-list or shop-search fragment. Flags such as
 * hasCachedData, forceRegistration, hasShopListView and hasWagamachiView, and couponList, are read
 * only when that posted work runs. Two nested WebView clients show a spinner while pages load and
 * turn the text of a page's first code element into an alert that is shown as a message.
 */
package jp.gartador.copro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.fragment.FooterFragment;
import jp.gartador.copro.fragment.NavigationFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.TopFragment;
import jp.gartador.copro.fragment.gmocheckin.CheckInServiceStarter;
import jp.gartador.copro.fragment.mylist.MyListShopFragment;
import jp.gartador.copro.fragment.mylist.OmiseSearchFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.registration.RegistrationTopFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceMapFragment;
import jp.gartador.copro.fragment.shop.AppSearchOmiseFragment;
import jp.gartador.copro.fragment.shop.MyShopListFragment;
import jp.gartador.copro.network.api.ApiRequest;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONArray;

public class RootActivityImpl extends FragmentActivity
        implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconManager.BeaconListener,

        AbstractCommonFragment.FragmentCallback, NewsDialogFragment.Listener,

        ApiRequest.ResponseCallback {

    public static boolean appReady;
    // ids of the pushed news, coupon and ticket
    String pendingKey;
    /**
     * Read from AppPreferences.getCouponId in setUpFragments; the string "null" means no pending
     * coupon, and it is only checked when the news id is "null".
     */
    String pendingCouponBadge;
    /**
     * Read from getTicketId; it is checked last, after news and coupon, with the string "null"
     * meaning none is pending.
     */
    String pendingPayload;

    public static boolean debugMode;
    /**
     * Used for the AppPreferences lookups in this class and read without a null check, so it must
     * be set before checkInstallState runs.
     */
    private Context appContext;
    //drawer layout
    public DrawerLayout drawerLayout;
    //
    public DrawerMenuView connectionHelper;
    public final boolean isTablet;
    // fragments
    private FragmentManager fragmentManager;
    /**
     * Shared by the sections of setUpFragments; each section that adds a fragment begins a new
     * transaction, stores it here and then commits it.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Created only when no fragment tagged "fragment_top" exists; it receives the home drawer
     * entry's left and right navigation button types as arguments.
     */
    private TopFragment splashFragment;
    public RegistrationFragment registrationFragment;
    /**
     * Opened in the container for a user who is not registered when there is no cached data or
     * when registration is forced.
     */
    private RegistrationTopFragment headerBinder;
    /**
     * Opened when more than one shop is cached and hasShopListView is set.
     */
    public MyShopListFragment myListShopFragment;
    /**
     * Opened instead of myListShopFragment when hasShopListView is false and hasWagamachiView is
     * true, for more than one cached shop.
     */
    public MyListShopFragment detailFragment;
    /**
     * Opened for an unregistered user with one cached shop or none, when hasShopListView is set;
     * in that case back exits the app.
     */
    public AppSearchOmiseFragment appSearchOmiseFragment;
    /**
     * Same case as appSearchOmiseFragment, but chosen when only hasWagamachiView is set.
     */
    public OmiseSearchFragment appSearchWagamachiFragment;
    public NavigationFragment navigationFragment;
    public FooterFragment footerFragment;
    public RoadServiceMapFragment addressFragment;
    // log
    public final String logTag;
    /**
     * Read from the per-app preferences file under "INSTALL_TAG_" plus appId, and empty when
     * unset; "APP_TRANSFER" and "INSTALL_END" are the values this code acts on.
     */
    private String installTag;
    /**
     * Cleared before showNewsAd is called for a pending beacon popup.
     */
    private NewsDialogFragment adDialogFragment;
    // config
    public String appId;
    public boolean authenticated;
    public boolean active;
    /**
     * Static store read in the registered branch of setUpFragments; an empty user key there shows
     * an error dialog and stops routing.
     */
    public static UserDataStore userInfo;
    /**
     * Starts as an empty ShopAppInfoList; checkInstallState replaces it with the couponList entry
     * whose id equals appId, if there is one.
     */
    public static ShopAppInfoList selectedShop = new ShopAppInfoList();
    public boolean paused;
    /**
     * With cached data, an unregistered user still gets the registration screen when this is set;
     * for a registered user it stops routing right after the check-in step, before sendFavorites.
     */
    public boolean forceRegistration;
    public boolean isDefaultLayout;
    public boolean dialogShown;
    public boolean analyticsOptOut;
    /**
     * When false, an unregistered user goes to registration whatever the shop count.
     */
    public boolean hasCachedData;
    /**
     * Refreshed from couponList before routing. Above 1 leads to a shop list; 1 or less leads to a
     * search screen or to no change. Example: three cached shops with hasShopListView opens
     * MyShopListFragment.
     */
    public int cachedShopCount;
    /**
     * Set when an unregistered user with at most one shop is routed; it is set before the view
     * flags are checked, so it stays set even when no screen opens.
     */
    public boolean exitOnBack;
    /**
     * For a registered user, routing stops after sendFavorites when this is set, so the top screen
     * stays in place.
     */
    public boolean fromAppLink;
    public boolean footerVisible;
    /**
     * Picks the footer's container: footer_inside_menu when true, otherwise footer.
     */
    public boolean footerInsideMenu;
    public boolean hasShopListView;
    public boolean hasWagamachiView;
    //
    public boolean backPressed;
    /**
     * setUpFragments sets this as soon as its work is posted, before that work has run on the main
     * thread.
     */
    private boolean fragmentsSetUp;
    public float density;
    public boolean drawerOpened;
    //
    public JSONArray appListJson;
    /**
     * Cached shops; its size drives routing, and checkInstallState iterates it to find
     * selectedShop, so it must be non-null there.
     */
    List<ShopAppInfoList> couponList;
    //
    private boolean gmoCheckin;
    /**
     * One-shot flag: when it is set and the install is finished, checkInstallState clears it and
     * logs CHECK_DEVICE_REQUEST_START once.
     */
    private boolean checkDeviceRequested;
    //
    public int currentIndex;
    public boolean changed;
    public boolean initialized;
    public boolean resumed;

    int retryCount;
    /**
     * Given to the DrawerMenuView when setUpDrawer first creates it; later rebuilds keep the same
     * view and listener.
     */
    private View.OnClickListener drawerItemClickListener;
    /**
     * Hides the web view and shows the text of a JavaScript alert as a message.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        /**
         * Returning true tells the WebView the alert is handled, so no system dialog appears; a
         * null or empty message only hides the view.
         */
        @Override
        public boolean onJsAlert(WebView view,
                                 String url,
                                 String message,
                                 JsResult result) {
            //alert hidden message
            webView.setVisibility(View.INVISIBLE);
            if(message!= null && message.length() != 0){
                introduceFragment.showMessage(message);
            }
            return true;
        }
    }

    /**
     * WebViewClient that shows a progress dialog while loading and reports the page's code element by an alert.
     */
    private class PageWebViewClient extends WebViewClient {

        // show progress dialog
        private ProgressDialog mProgressDialog;

        public PageWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView's own navigation, so every URL is loaded here
            // through loadUrl. When authUrl is set and the URL is exactly the fixed authorize
            // address, authUrl is loaded in its place.
            if (authUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                view.loadUrl(authUrl);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built once per client and reused, so repeated page starts show the
            // same spinner.
            if (mProgressDialog == null) {
                String msg = resources.getString(R.string.dialog_load_message);

                mProgressDialog = new ProgressDialog(view.getContext());
                mProgressDialog.setMessage(msg);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            mProgressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // hide keeps the dialog for reuse; this relies on onPageStarted having created it
            // first.
            mProgressDialog.hide();

            // The injected script alerts the first text node of the first code element, if there
            // is one. The alert reaches the chrome client's onJsAlert, which in
            // JsAlertChromeClient hides the view and shows the text.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; " +
                    "if(elem) alert(elem.childNodes[0].nodeValue);");
        }
    }

    /**
     * Adds the navigation, footer and top fragments, handles pending beacon and push notifications
     * and opens the first screen for the install state.
     */
    private void setUpFragments() {
        // Posting to the main looper runs the setup on the UI thread after the current call
        // returns, so this method itself returns at once.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An exception anywhere inside ends the rest of the setup silently through the
                // empty catch at the end, for example a non-numeric pending push id.
                try {
                    // The drawer is built first because the top section below reads the menu
                    // entries that setUpDrawer fills.
                    setUpDrawer();
                    setupLocation();

                    // Navigation
                    if (fragmentManager.findFragmentByTag("fragment_navigation") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        navigationFragment = new NavigationFragment();
                        navigationFragment.setActivity(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.header, navigationFragment, "fragment_navigation");
                        fragmentTransaction.addToBackStack("fragment_navigation");
                        fragmentTransaction.commit();
                    }

                    // Footer
                    if (fragmentManager.findFragmentByTag("fragment_footer") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        footerFragment = new FooterFragment();
                        // Both branches set the activity; only the container id differs.
                        if (footerInsideMenu) {
                            footerFragment.setActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer_inside_menu, footerFragment, "fragment_footer");
                        } else {
                            footerFragment.setActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer, footerFragment, "fragment_footer");
                        }
                        fragmentTransaction.addToBackStack("fragment_footer");
                        fragmentTransaction.commit();
                    }

                    // Top
                    if (fragmentManager.findFragmentByTag("fragment_top") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        splashFragment = new TopFragment();
                        splashFragment.setActivity(RootActivityImpl.this);

                        Bundle bundle = new Bundle();

                        // Finds the first drawer entry starting with "HOME," or "0,", builds a
                        // NavigationButton from it and passes its left and right button type
                        // values to the top fragment. If no entry matches, the fragment gets no
                        // arguments. Example: for entries "NEWS,..." then "HOME,...", the second
                        // one is used.
                        loop:
                        for (int j = 0; j < connectionHelper.getmSlideMenuContents().size(); j++) {
                            String name = connectionHelper.getmSlideMenuContents().get(j);

                            // only the home entry sets the navigation buttons
                            if (!name.startsWith("HOME,") && !name.startsWith("0,")) {
                                continue;
                            }

                            NavigationButton button = new NavigationButton(RootActivityImpl.this);
                            button.setNavigation(name, NavigationButton.NavigationType.NAVIGATION_DRAWER, false);

                            bundle.putInt("LEFT_NAVIGATION", button.leftButtonType.getValue());
                            bundle.putInt("RIGHT_NAVIGATION", button.rightButtonType.getValue());

                            splashFragment.setArguments(bundle);
                            break loop;
                        }

                        fragmentTransaction.add(R.id.container, splashFragment, "fragment_top");
                        fragmentTransaction.addToBackStack("fragment_top");
                        fragmentTransaction.commit();
                    }

                    // Show a pending beacon news popup
                    AppPreferences pre = AppPreferences.getInstance(appContext);
                    // The popup flag is cleared before showing, so the popup appears once; the
                    // stored beacon uuid and major go to showNewsAd with news id "1".
                    if (pre.isOpenPop(appId)) {
                        pre.setOpenPop(appId, false);
                        String pu = pre.getBeaconUuid(appId);
                        String mj = pre.getBeaconMajor(appId);
                        String newsID = "1";
                        adDialogFragment = null;
                        showNewsAd(pu, mj, newsID);
                    }
                    // Handle a pending push notification
                    if (AppPreferences.getInstance(appContext).isStartActivitySuccess()) {
                        // Cleared first, so the pending push is handled once even if a later step
                        // throws.
                        AppPreferences.getInstance(getApplicationContext()).setStartActivitySuccess(false);

                        pendingKey = AppPreferences.getInstance(appContext).getNewsId(appId);
                        pendingCouponBadge = AppPreferences.getInstance(appContext).getCouponId(appId);
                        pendingPayload = AppPreferences.getInstance(appContext).getTicketId(appId);
                        // Only the first id not equal to the string "null" is handled, in the
                        // order news, coupon, ticket. parseInt throws on a non-numeric id, and the
                        // catch below then skips the rest of setup, including routing.
                        if (!pendingKey.equals("null")) {
                            Integer.parseInt(pendingKey);
                            logEvent("PUSH_NOTIFICATION_NEWS_REQUEST", null);
                        } else if (!pendingCouponBadge.equals("null")) {
                            Integer.parseInt(pendingCouponBadge);
                            logEvent("PUSH_NOTIFICATION_COUPON_REQUEST", null);
                        } else if (!pendingPayload.equals("null")) {
                            Integer.parseInt(pendingPayload);
                            logEvent("PUSH_NOTIFICATION_TICKET_REQUEST", null);
                        }
                    }

                    // Install state
                    final String prefName = AppConfig.getInstance().getPrefKey() + "_" + appId;
                    // Per-app preferences file named from the configured key, an underscore and
                    // appId; the tag key inside also ends in appId.
                    SharedPreferences appPreferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    installTag = appPreferences.getString("INSTALL_TAG_" + appId, "");
                    String userId = AppPreferences.getInstance(appContext).getUserId(appId);
                    // An empty stored user id means the user is not logged in.
                    boolean isLoggedIn = !userId.equals("");

                    // This routing runs only when the install is not finished and no user id is
                    // stored; either a finished install or a stored id sends control to the other
                    // branch.
                    if (!installTag.equals("INSTALL_END") && !isLoggedIn) {
                        // Not registered yet: hide the footer and open the first screen.
                        getSupportFragmentManager().beginTransaction().hide(footerFragment).commit();
                        SharedPreferences.Editor editor = appPreferences.edit();
                        editor.remove("INSTALL_TAG");
                        editor.apply();
                        // One transaction collects the chosen replace. Each branch that finds its
                        // fragment already present returns without committing, so this transaction
                        // is dropped.
                        fragmentTransaction = fragmentManager.beginTransaction();

                        if (!hasCachedData) {
                            if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                                headerBinder = new RegistrationTopFragment();
                                headerBinder.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, headerBinder,
                                        "fragment_registration");
                                fragmentTransaction.addToBackStack("fragment_registration");
                            } else {
                                return;// no need to commit the changes.
                            }
                        } else if (forceRegistration) {
                            if (fragmentManager.findFragmentByTag("fragment_registration") == null) {
                                headerBinder = new RegistrationTopFragment();
                                headerBinder.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, headerBinder, "fragment_registration");
                                fragmentTransaction.addToBackStack("fragment_registration");
                            } else {
                                return;// no need to commit the changes.
                            }

                        } else {
                            // Open the list of shops when there are more than one,
                            // else the shop search page.

                            if (couponList != null) {
                                // When couponList is null, the earlier cachedShopCount is kept.
                                cachedShopCount = couponList.size();
                            }
                            // Example: couponList with two shops gives a count of 2, so a list
                            // screen is chosen; with one shop the search screen is chosen.
                            if (cachedShopCount > 1) {

                                if (hasShopListView) {
                                    if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                        myListShopFragment = new MyShopListFragment();
                                        myListShopFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                        fragmentTransaction.addToBackStack("fragment_my_list_shop");
                                    } else {
                                        return;// no need to commit the changes.
                                    }

                                } else if (hasWagamachiView) {
                                    if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                        detailFragment = new MyListShopFragment();
                                        detailFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, detailFragment, "fragment_my_list_shop_wagamachi");
                                        fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");
                                    } else {
                                        return;// no need to commit the changes.
                                    }
                                } else {
                                    // Neither view flag is set: the top fragment stays in place
                                    // and nothing is committed.
                                    return;
                                }

                            } else {
                                // exit the app when back key is pressed.
                                exitOnBack = true;
                                if (hasShopListView) {

                                    if (fragmentManager.findFragmentByTag("fragment_app_search_omise") == null) {
                                        appSearchOmiseFragment = new AppSearchOmiseFragment();

                                        appSearchOmiseFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appSearchOmiseFragment,
                                                "fragment_app_search_omise");
                                        fragmentTransaction.addToBackStack("fragment_app_search_omise");
                                    } else {
                                        return; // no need to commit the changes.
                                    }

                                } else if (hasWagamachiView) {

                                    if (fragmentManager.findFragmentByTag("fragment_app_search_wagamachi") == null) {
                                        appSearchWagamachiFragment = new OmiseSearchFragment();
                                        appSearchWagamachiFragment.setActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appSearchWagamachiFragment,
                                                "fragment_app_search_wagamachi");
                                        fragmentTransaction.addToBackStack("fragment_app_search_wagamachi");
                                    } else {
                                        return; // no need to commit the changes.
                                    }

                                } else {
                                    return;
                                }
                            }
                        }
                        // ok! do commit the changes.
                        fragmentTransaction.commit();
                    } else {
                        // Finished or logged-in case: a stored user key is required, check-in
                        // starts when gmoCheckin is set, and only more than one shop leads to the
                        // shop list.
                        if (userInfo.getUserKey().equals("")) {
                            // the user data could not be read.
                            String strErrorTitle = getString(R.string.dialog_error_title);
                            String strError = getString(R.string.dialog_error_get_data);
                            String strDialogCloseButton = getString(R.string.dialog_button_close);
                            showAlertDialog(strErrorTitle, strError, strDialogCloseButton);
                            return;
                        }
                        if (gmoCheckin) {
                            CheckInServiceStarter.startCheckInService(RootActivityImpl.this);
                        }
                        cachedShopCount = couponList.size();
                        if (forceRegistration) {
                            return;
                        }
                        // sendFavorites runs before the app-link and shop-count checks, so every
                        // registered user reaches it unless registration is forced.
                        sendFavorites();
                        // Example: two shops and no app link go on to the list; one shop stops
                        // here and keeps the top screen.
                        if (fromAppLink || cachedShopCount <= 1) {
                            return;
                        }
                        if (hasShopListView) {
                            if (fragmentManager.findFragmentByTag("fragment_my_list_shop") == null) {
                                myListShopFragment = new MyShopListFragment();
                                myListShopFragment.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, myListShopFragment, "fragment_my_list_shop");
                                fragmentTransaction.addToBackStack("fragment_my_list_shop");
                            } else {
                                return; // no need to commit the changes.
                            }
                        } else if (hasWagamachiView) {
                            if (fragmentManager.findFragmentByTag("fragment_my_list_shop_wagamachi") == null) {
                                detailFragment = new MyListShopFragment();
                                detailFragment.setActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, detailFragment, "fragment_my_list_shop_wagamachi");
                                fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");
                            } else {
                                return; // no need to commit the changes.
                            }
                        } else {
                            return;
                        }
                        fragmentTransaction.commit();
                    }
                } catch (Exception e) {
                }
            }
        });
        // This runs right after posting, so the flag is true while the setup above may still be
        // waiting on the main thread.
        this.fragmentsSetUp = true;
    }

    /**
     * Sets up drawer layout.
     */
    private void setUpDrawer() {
        // Any failure, such as a missing view, is ignored and leaves the drawer as far as setup
        // got.
        try {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.isDrawerOpen(Gravity.LEFT);
            // The drawer starts locked closed, so swipe gestures cannot open it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            float width = density;

            LinearLayout leftDrawerLayout = (LinearLayout) findViewById(R.id.left_drawer_linear);

            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                    (int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            leftDrawerLayout.setLayoutParams(params);
            // The menu view is made only once; later calls rebuild its contents and add it to the
            // layout again.
            if (connectionHelper == null) {
                connectionHelper = new DrawerMenuView(this);
                connectionHelper.setOnClickListener(drawerItemClickListener);
            }
            connectionHelper.buildMenu();
            // save the drawer items as JSON
            ArrayList<String> items = connectionHelper.getmSlideMenuContents();
            if (items != null) {
                String json = new Gson().toJson(items);
                AppPreferences.getInstance(appContext).setDrawer(appId, json);
            }
            connectionHelper.addToLayout(leftDrawerLayout);
        } catch (Exception e) {
            //do nothing.
        }
    }

    private void reloadNavigation() {
        moveAfterInstall(true);
    }

    /**
     * Finishes an app transfer or sets up the fragments, depending on the install tag.
     */
    private void checkInstallState() {
        // read the install tag
        final String prefName = AppConfig.getInstance().getPrefKey() + "_" + appId;
        // Same preferences file and key that setUpFragments reads for the install tag.
        final SharedPreferences appPreferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        installTag = appPreferences.getString("INSTALL_TAG_" + appId, "");
        // An "APP_TRANSFER" tag is marked finished through saveInstallTag, and the shop list JSON
        // is stored when it is non-empty. The fragments are not built here; move_home is logged on
        // a later pass instead.
        if (installTag.equals("APP_TRANSFER")) {
            saveInstallTag(appId, "INSTALL_END");
            if (appListJson != null && appListJson.length() != 0) {
                AppPreferences.getInstance(appContext).setArrayShop(appListJson.toString());
            }
            //show home page.
            Handler handler = new Handler();
            // Handler() binds to the calling thread's looper, so onLog runs after this method
            // returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLog("RootActivity", "move_home", null);
                }
            });
        } else {
            //go to next step.
            setUpFragments();
        }
        // Picks the first shop whose id equals appId read as a number, so appId must parse as an
        // integer and couponList must be non-null. Example: appId "12" selects the entry with id
        // 12.
        for (ShopAppInfoList shopAppInfoList : couponList) {
            if (shopAppInfoList.getId() == Integer.valueOf(appId)) {
                selectedShop = shopAppInfoList;
                break;
            }
        }

        // installTag still holds the value read at the top of this method, because setUpFragments
        // reads it later on the main thread. After an "APP_TRANSFER" tag, the check-device event
        // is therefore not logged on this call.
        if (installTag.equals("INSTALL_END") && checkDeviceRequested) {
            checkDeviceRequested = false;
            logEvent("CHECK_DEVICE_REQUEST_START", null);
        }

        openReceiveActivity();
    }
}

/*
 * Routes navigation requests from the app's fragments to its screens. onLog takes a source class
 * name, an action string and an optional payload, builds or reuses the fragment for that action,
 * gives it arguments and a back-reference to this activity, and hands it to replaceFragment,
 * replaceFragment2 or showFragment. Some actions instead leave the app through a browser, mail or
 * activity intent. A busy flag, adShowing, is set on entry, and any call made while it is still
 * true returns at once, so only one navigation runs at a time. Several branches send a request
 * through apiClient and then wait on a Handler timer before showing a screen, reading shared
 * static state such as pointResponse. Two inner classes serve an authorization WebView: one shows
 * a progress spinner and makes the page alert the text of its first code element, and the other
 * passes that alert text on as a PIN.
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.gartador.copro.beacon.BeaconScanner;
import jp.gartador.copro.common.data.DataManager;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.manager.CommonManager;
import jp.gartador.copro.config.AccountData;
import jp.gartador.copro.config.AppConfig2;
import jp.gartador.copro.config.LanguageResponse;
import jp.gartador.copro.config.MemberInfoList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.config.UserInfo2;
import jp.gartador.copro.fragment.AccessFragment;
import jp.gartador.copro.fragment.CategoryFragment;
import jp.gartador.copro.fragment.CouponDetailFragment;
import jp.gartador.copro.fragment.CouponListFragment;
import jp.gartador.copro.fragment.FooterFragment;
import jp.gartador.copro.fragment.GuideFragment;
import jp.gartador.copro.fragment.HistoryFragment;
import jp.gartador.copro.fragment.IntroduceFragment;
import jp.gartador.copro.fragment.MemberCardFragment;
import jp.gartador.copro.fragment.MemberCardFragment2;
import jp.gartador.copro.fragment.MemberCardScanFragment;
import jp.gartador.copro.fragment.MemberFragment;
import jp.gartador.copro.fragment.MenuCategoryFragment;
import jp.gartador.copro.fragment.MenuDetailFragment;
import jp.gartador.copro.fragment.MenuFragment;
import jp.gartador.copro.fragment.NavigationFragment;
import jp.gartador.copro.fragment.NewsDetailFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.NewsFragment;
import jp.gartador.copro.fragment.PointDetailFragment;
import jp.gartador.copro.fragment.PointFragment;
import jp.gartador.copro.fragment.ReserveFragment;
import jp.gartador.copro.fragment.SettingDetailFragment;
import jp.gartador.copro.fragment.SettingFragment;
import jp.gartador.copro.fragment.SettingTableFragment;
import jp.gartador.copro.fragment.ShopFragment;
import jp.gartador.copro.fragment.StampFragment;
import jp.gartador.copro.fragment.TimelineDetailFragment;
import jp.gartador.copro.fragment.TimelineFragment;
import jp.gartador.copro.fragment.WebFragment;
import jp.gartador.copro.fragment.g.BarCodeCameraFragment;
import jp.gartador.copro.fragment.g.QRCodeCameraFragment;
import jp.gartador.copro.fragment.changetrans.ChangeTransFragment;
import jp.gartador.copro.fragment.ctc.CtcLinkPageFragment;
import jp.gartador.copro.fragment.ctc.CtcManager;
import jp.gartador.copro.fragment.ctc.CtcTutorialFragment;
import jp.gartador.copro.fragment.futurepay.FuturePayDetailFragment;
import jp.gartador.copro.fragment.futurepay.FuturePayHistoryFragment;
import jp.gartador.copro.fragment.futurepay.FuturePayRegistFragment;
import jp.gartador.copro.fragment.futurepay.FuturePayTopFragment;
import jp.gartador.copro.fragment.gmocheckin.GMOCheckInView;
import jp.gartador.copro.fragment.license.LicenseFragment;
import jp.gartador.copro.fragment.omise.AppSearchOmiseFragment;
import jp.gartador.copro.fragment.omise.EditShopFragment;
import jp.gartador.copro.fragment.shop.MyShopListFragment;
import jp.gartador.copro.fragment.omise.ShopListFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment;
import jp.gartador.copro.fragment.registration.RegistrationFragment2;
import jp.gartador.copro.fragment.settingtrans.SettingTransFragment;
import jp.gartador.copro.fragment.ticket.TicketDetailFragment;
import jp.gartador.copro.fragment.transfer.TransferFragment;
import jp.gartador.copro.fragment.wagamachi.AppSearchWagamachiFragment;
import jp.gartador.copro.fragment.wagamachi.EditShopWagamachiFragment;
import jp.gartador.copro.fragment.wagamachi.MyShopListWagamachiFragment;
import jp.gartador.copro.fragment.wagamachi.ShopListWagamachiFragment;
import jp.gartador.copro.fragment.roadservice.ListMemberCardFragment;
import jp.gartador.copro.fragment.roadservice.LoadServiceFragment;
import jp.gartador.copro.fragment.roadservice.MemberCardMenuFragment;
import jp.gartador.copro.fragment.roadservice.MemberLoginFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceInputFragment;
import jp.gartador.copro.fragment.roadservice.RoadServiceMapFragment;
import jp.gartador.copro.fragment.zuttoride.WebFragment2;
import jp.gartador.copro.network.image.AppVersionChecker;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.network.social.FacebookFragment;
import jp.gartador.copro.prefs.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the screen container and is the callback target for fragments, the network client, beacon
 * scanning, the Google API connection and the news dialog. Every screen change requested by a
 * fragment funnels through onLog.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,BeaconScanner.BeaconListener, AbstractCommonFragment.FragmentCallback, NewsDialogFragment.Listener, NetworkClient.ResponseCallback {

	/**
	 * When true, move_web, move_web_zuttoride, move_web_shake and top-image URLs open in an
	 * outside browser through an ACTION_VIEW intent instead of an in-app WebFragment.
	 */
	public static boolean appReady;
	/**
	 * Read for the point flag, the favorite shop category flag, the app name and the top image
	 * list, so it must be set before onLog handles move_stamp, move_access, move_contact or
	 * move_top_image, which dereference it without a null check.
	 */
	public static AppConfig2 appConfig;
	/**
	 * Supplies the user id put into request parameters and the user name and id written into the
	 * contact mail body.
	 */
	public static UserDataStore userInfo;
	public static boolean debugMode;
	public static LanguageResponse languageResponse = new LanguageResponse();
	/**
	 * Shared with the GET_POINT flow: the move_stamp poller keeps rescheduling itself while
	 * resultCode is null, and a resultCode of "100" selects the point detail screen.
	 */
	public static UserInfo2 pointResponse = new UserInfo2();
	/**
	 * Provides the recipient address and the leading body text for the contact mail built by
	 * move_contact.
	 */
	public static AccountData appSettingsStore = new AccountData();
	/**
	 * Emptied at the start of move_member in zuttoride member mode, before the per-id member info
	 * requests are sent.
	 */
	public static MemberInfoList cardList = new MemberInfoList();

	public boolean isExpanded;
	public String deviceKey;
	public boolean isFirstLaunch;
	public RegistrationFragment registrationFragment;
	public MyShopListFragment myListShopFragment;
	public MyShopListWagamachiFragment myListShopWagamachiFragment;
	public EditShopFragment editShopFragment;
	public EditShopWagamachiFragment editShopWagamachiFragment;
	public RegistrationFragment2 futurePayFragment;
	public AppSearchOmiseFragment appSearchOmiseFragment;
	public AppSearchWagamachiFragment appSearchWagamachiFragment;
	public MemberCardFragment2 memberFragment;
	public IntroduceFragment introduceFragment;
	public SettingFragment settingFragment;
	public NavigationFragment navigationFragment;
	public FooterFragment footerFragment;
	/**
	 * The last WebFragment built by move_web or move_web_shake. A non-null value lets the move_web
	 * reuse path pass new arguments to it through applyArguments instead of building another
	 * instance.
	 */
	public WebFragment activeFragmentHolder;
	public WebFragment2 a2wFragment;
	public PointFragment pointFragment;
	public PointDetailFragment pointDetailFragment;
	public RoadServiceMapFragment addressFragment;
	public RoadServiceInputFragment contactFragment;
	public MemberLoginFragment zuttorideLoginFragment;
	public ListMemberCardFragment memberCarListFragment;
	public MemberCardMenuFragment memberCarMenuFragment;
	/**
	 * Sends the named requests (ZUTTORIDE_MEMBER_INFO, STAMP_REQUEST, GET_POINT, NEWS_REQUEST)
	 * with this activity as the response callback and a query-style parameter string.
	 */
	public NetworkClient apiClient;
	/**
	 * Passed as the INSTALL argument to the future pay screens, and set to true by move_home.
	 */
	public boolean footerVisible;
	public String appId;
	/**
	 * Selects whether move_access may read a shop_id from the payload or always uses INFO_ID -1.
	 */
	boolean accessMode;
	private Context appContext;
	Resources resources;
	private FragmentManager fragmentManager;
	private ShopListFragment listBinder;
	private ShopListWagamachiFragment detailBinder;
	private TransferFragment transferDialogFragment;
	private ChangeTransFragment changeTransFragment;
	private MemberFragment memberOldFragment;
	private MemberCardScanFragment memberBarcodeFragment;
	private MemberFragment memberAttrFragment;
	private MemberCardFragment memberCardFragment;
	private GuideFragment firstGuideFragment;
	private AppVersionChecker appVersion;
	private StampFragment stampFragment;
	private HistoryFragment historyFragment;
	private TimelineFragment timelineFragment;
	private FacebookFragment facebookFragment;
	private NewsFragment newsFragment;
	private NewsDetailFragment newsDetailFragment;
	private CouponDetailFragment couponDetailFragment;
	/**
	 * A non-null value makes move_web call dismissSplash before choosing how to show the page.
	 */
	private NewsDialogFragment adDialogFragment;
	private TicketDetailFragment ticketDetailFragment;
	private FuturePayRegistFragment futurePayRegistFragment;
	private LoadServiceFragment loadServiceFragment;
	/**
	 * Part of the move_web reuse test: only when this is false, callAttempts is 10 and the bundle
	 * has no Drawer key is an existing WebFragment reused.
	 */
	public boolean changed;
	public CommonManager commonManager;
	public DrawerLayout drawerLayout;
	public DataManager dataManager;
	CookieManager cookieManager;
	public int currentIndex;
	public boolean authenticated;
	public boolean connected;
	public final String logTag;
	public boolean active;
	public boolean drawerOpened;
	public boolean isFirstRun;
	boolean fragmentRestored;
	int retryCount;
	public final int loginRequestCode;
	public final int requestCodeSecond;
	public final int requestCodeCamera;
	public boolean isRefreshed;
	public float density;
	/**
	 * Re-entry guard for onLog. In this code it is cleared only by the error-dialog branches, by
	 * the empty or null top-image cases, before leaving for the browser from a top image, and in
	 * the finally block of the CTC history callback.
	 */
	private boolean adShowing;
	/**
	 * Picks RegistrationFragment over RegistrationFragment2 for move_registration, and
	 * replaceFragment over replaceFragment2 when move_web builds a new WebFragment.
	 */
	public boolean dialogShown;
	public String lastUrl;
	/**
	 * Compared against exactly 10 in move_web; any other value sends the request down the
	 * new-WebFragment path.
	 */
	public int callAttempts;
	public boolean backgrounded;
	/**
	 * When true, move_qrcode shows a network error dialog instead of opening the QR camera.
	 */
	private boolean alertShown;
	/**
	 * Started by move_web_shake unless it is already playing, so it must be prepared before that
	 * action arrives.
	 */
	public MediaPlayer alertSoundPlayer;
	public boolean canCommit;
	/**
	 * Cleared after either shop list screen is pushed.
	 */
	public boolean isListPending;
	/**
	 * Switches move_member from the member card screen to the per-id login and car list flow.
	 */
	public boolean zuttorideMemberMode;
	/**
	 * Set per stored id in the zuttoride loops and read one second later by the delayed task,
	 * which shows the car list only if it is still true.
	 */
	public boolean isCollapsed;
	public boolean isEditMode;
	/**
	 * Set before handing a URL to the outside browser from move_web or a top image.
	 */
	public boolean externalLinkOpened;

    /**
     * Dispatches one navigation request. After the guard and the pre-steps for move_back and
     * footer actions, a chain of action checks either finishes the work itself and returns, or
     * sets fragment and name and falls through to the single replaceFragment call at the end.
     * Actions with a Bundle payload cast dataAction directly, so the caller must send a Bundle for
     * them, a numeric String for move_top_image and a tag String for move_back.
     */
    @Override
    public void onLog(String nameClass, String nameAction, Object dataAction) {
		// Once set, the guard makes every later call return here until one of the resetting
		// branches sets it back to false.
		if(adShowing){
			return;
		}
		adShowing = true;

		// Clearing the cached timeline fragment here means move_timeline always finds the field
		// null and builds a fresh TimelineFragment on every call.
		if(timelineFragment != null){
			timelineFragment = null;
		}

		hideKeyboard(this);

		// The move_back payload is a back-stack entry name, and popBackStack(name, 0) pops down to
		// that entry while keeping it. No action below matches move_back, so unless the source is
		// NavigationFragment, the call ends at the final else and returns.
		if(nameAction.equals("move_back")){
			String name = (String ) dataAction;
			getSupportFragmentManager().popBackStack(name, 0);
			clearPending();
		}else if(nameClass.equals("FooterFragment")){
			int count = fragmentManager.getFragments().size();
			Fragment fragment = fragmentManager.getFragments().get(count-1);
			if (fragment!=null){
				if(!fragment.getTag().equals("fragment_top")){
					getSupportFragmentManager().popBackStack("fragment_top", 0);
				}else {
					clearPending();
				}
			}
		}

		AbstractCommonFragment fragment;
		String name;

        // Falls through to the shared replaceFragment call at the end, under the
        // fragment_app_search_omise tag.
        if (nameAction.equals("move_app_omise")) {
			appSearchOmiseFragment = new AppSearchOmiseFragment();
			appSearchOmiseFragment.setRootActivity(this);
			fragment = appSearchOmiseFragment;
			name="fragment_app_search_omise";
		} else if (nameAction.equals(("move_list_shop"))) {
            listBinder = new ShopListFragment();
            listBinder.setRootActivity(this);
            listBinder.setArguments((Bundle) dataAction);
            ShopListFragment fragment4 = listBinder;
            name="fragment_list_shop";
            replaceFragment2(fragment4, name, false, true);
            isListPending = false;
			return;
        } else if (nameAction.equals(("move_my_list_shop"))) {
			// sendFavorites runs before the favorites list screen is built, as it also does for
			// the wagamachi variant and move_home.
			sendFavorites();
            myListShopFragment = new MyShopListFragment();
            myListShopFragment.setRootActivity(this);
            fragment = myListShopFragment;
            name="fragment_my_list_shop";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals(("move_edit_shop"))) {
            editShopFragment = new EditShopFragment();
            editShopFragment.setRootActivity(this);
            fragment = editShopFragment;
            name="fragment_edit_shop";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals("move_app_wagamachi")) {
			appSearchWagamachiFragment = new AppSearchWagamachiFragment();
			appSearchWagamachiFragment.setRootActivity(this);
			fragment = appSearchWagamachiFragment;
			name="fragment_app_search_wagamachi";
		} else if (nameAction.equals(("move_list_shop_wagamachi"))) {
            detailBinder = new ShopListWagamachiFragment();
            detailBinder.setRootActivity(this);
			detailBinder.setArguments((Bundle) dataAction);
			ShopListWagamachiFragment fragment3 = detailBinder;
            name="fragment_list_shop_wagamachi";
            replaceFragment2(fragment3, name, false, true);
            isListPending = false;
			return;
        } else if (nameAction.equals(("move_my_list_shop_wagamachi"))) {
			sendFavorites();
			myListShopWagamachiFragment = new MyShopListWagamachiFragment();
            myListShopWagamachiFragment.setRootActivity(this);
            fragment = myListShopWagamachiFragment;
            name="fragment_my_list_shop_wagamachi";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals(("move_edit_shop_wagamachi"))) {
            editShopWagamachiFragment = new EditShopWagamachiFragment();
            editShopWagamachiFragment.setRootActivity(this);
            fragment = editShopWagamachiFragment;
            name="fragment_edit_shop_wagamachi";
            replaceFragment2(fragment, name, false, true);
            return;
        } else if (nameAction.equals("move_registration")) {
			if(dialogShown){
				registrationFragment = new RegistrationFragment();
				registrationFragment.setRootActivity(this);
				fragment = registrationFragment;
			}else {
				futurePayFragment = new RegistrationFragment2();
				futurePayFragment.setRootActivity(this);
				fragment = futurePayFragment;
			}
			name="fragment_regist_user";
        } else if (nameAction.equals("move_transfer")) {
			transferDialogFragment = new TransferFragment();
			transferDialogFragment.setRootActivity(this);
			fragment = transferDialogFragment;
			name="fragment_transfer";
	    } else if (nameAction.equals("move_attr")) {
            if (memberAttrFragment == null) {
                memberAttrFragment = new MemberFragment();
            } else {
                memberAttrFragment = new MemberFragment();
            }
            Bundle args = new Bundle();
            args.putInt("MEMBER_ID", 3);
			memberAttrFragment.setArguments(args);
            memberAttrFragment.setRootActivity(this);
			fragment = memberAttrFragment;
            name="fragment_member_attr";
		} else if (nameAction.equals("move_attr_shop")) {

			if (memberAttrFragment == null) {
                memberAttrFragment = new MemberFragment();
            } else {
                memberAttrFragment = new MemberFragment();
            }
			Bundle args2 = new Bundle();
			args2.putInt("MEMBER_ID", 3);
			memberAttrFragment.setArguments(args2);
			memberAttrFragment.setRootActivity(this);
			fragment = memberAttrFragment;
			name="fragment_member_attr";
		} else if (nameAction.equals("move_futurepay_top")) {
			FuturePayTopFragment fragment5 = new FuturePayTopFragment();
			fragment5.setRootActivity(this);
			Bundle args = new Bundle();
			args.putBoolean("INSTALL", footerVisible);
			fragment5.setArguments(args);
			showFragment(fragment5, "fragment_futurepay_top");
			return;
		} else if (nameAction.equals("move_futurepay_carduser")) {
			futurePayRegistFragment = new FuturePayRegistFragment();
			futurePayRegistFragment.setRootActivity(this);
			Bundle args = new Bundle();
			args.putBoolean("REGISTRATION",false);
			args.putBoolean("INSTALL", footerVisible);
			futurePayRegistFragment.setArguments(args);
			showFragment(futurePayRegistFragment, "fragment_futurepay_regist");
			return;
		} else if (nameAction.equals("move_futurepay_regist")) {
			futurePayRegistFragment = new FuturePayRegistFragment();
			futurePayRegistFragment.setRootActivity(this);
			Bundle args = new Bundle();
			args.putBoolean("INSTALL", footerVisible);
			args.putBoolean("REGISTRATION",true);
			futurePayRegistFragment.setArguments(args);
			showFragment(futurePayRegistFragment, "fragment_futurepay_regist");
			return;
		} else if (nameAction.equals("move_futurepay_detail")) {
			FuturePayDetailFragment fragment6 = new FuturePayDetailFragment();
			fragment6.setRootActivity(this);
			showFragment(fragment6, "fragment_futurepay_detail");
			return;
		} else if (nameAction.equals("move_futurepay_history")) {
			FuturePayHistoryFragment fragment7 = new FuturePayHistoryFragment();
			fragment7.setRootActivity(this);
			showFragment(fragment7, "fragment_futurepay_history");
			return;
		} else if (nameAction.equals("move_home")) {
			clearPending();
			footerVisible = true;
            sendFavorites();
            getSupportFragmentManager().popBackStack("fragment_top", 0);
			return;
		} else if (nameAction.equals("move_member")) {
			// The stored user ids are comma separated. For example, "a,b" gives two ids. An empty
			// stored string still gives one empty id, because String.split keeps a lone empty
			// element, so the else branch below is reached only when the text holds nothing but
			// commas.
			if (zuttorideMemberMode) {
				cardList.clear();
				String[] ids = AppPreferences.getInstance(appContext).getArrayUser().split(",");
				Bundle args = new Bundle();
				if (ids.length != 0){
					for (int i = 0; i < ids.length; i++) {
						String id = ids[i];
						String token = AppPreferences.getInstance(appContext).getZuttorideToken(id);
						// Ids are handled in order, and each one overwrites isCollapsed. With ids
						// {a,b} where a has a token and b has none, the login screen is shown and
						// isCollapsed ends false, so no list appears. In the reverse order, the
						// login screen is shown first and the car list one second later.
						if (token.equals("")) {
							isCollapsed = false;
							isEditMode = false;
							args.putBoolean("ICON_MENU", true);
							zuttorideLoginFragment = new MemberLoginFragment();
							zuttorideLoginFragment.setArguments(args);
							zuttorideLoginFragment.setRootActivity(this);
							showFragment(zuttorideLoginFragment, "fragment_zuttoride_member_login");
						} else {
							isCollapsed = true;
							showLoading(true);
							// The parameter string starts with "&" and carries the stored token
							// and the user id as mobile_number. One ZUTTORIDE_MEMBER_INFO request
							// is sent for each id that has a token.
							String securityHeader1 = "&token="+token+
									"&mobile_number=" + userInfo.getUserId();
							apiClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, securityHeader1, null);
						}
					}
					// Waits a fixed second after the requests are sent rather than for their
					// responses. The list fragment is built only once and then reused, so it keeps
					// the ICON_MENU bundle it was first given.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isCollapsed){
								if (memberCarListFragment == null) {
									memberCarListFragment = new ListMemberCardFragment();
									memberCarListFragment.setArguments(args);
									memberCarListFragment.setRootActivity(RootActivityImpl.this);
								}
								showFragment(memberCarListFragment, "fragment_list_member_car");
							}
						}
					}, 1000);
					return;
				} else {
					zuttorideLoginFragment = new MemberLoginFragment();
					zuttorideLoginFragment.setArguments(args);
					zuttorideLoginFragment.setRootActivity(this);
					fragment = zuttorideLoginFragment;
					name = "fragment_zuttoride_member_login";
					showFragment(fragment, name);
					return;
				}
			} else {
                // Built once with MEMBER_ID 1 and reused afterward, so its arguments are set only
                // on the first visit.
                if (memberFragment == null) {
                    memberFragment = new MemberCardFragment2();
                    memberFragment.setRootActivity(this);
                    Bundle args = new Bundle();
                    args.putInt("MEMBER_ID", 1);
                    memberFragment.setArguments(args);
                }
                fragment = memberFragment;
				name = "MOVE_MEMBER";
				showFragment(fragment, name);
				return;
			}
        }else if (nameAction.equals("move_member_old")) {
            // Cached like memberFragment, but the older MemberFragment class is shown under the
            // MOVE_MEMBER_OLD tag.
            if (memberOldFragment == null){
				memberOldFragment = new MemberFragment();
				memberOldFragment.setRootActivity(this);
				Bundle args = new Bundle();
				args.putInt("MEMBER_ID", 1);
				memberOldFragment.setArguments(args);
			}
			fragment = memberOldFragment;
			name = "MOVE_MEMBER_OLD";
			showFragment(fragment, name);
			return;
        } else if (nameAction.equals("move_first_guide")) {
			try {
				// Blocks the calling thread for 200 ms before the first guide is built, and an
				// interrupt is ignored.
				Thread.sleep(200);
			} catch (InterruptedException e) {}
			backgrounded = true;
			Bundle bundle5 = new Bundle();
			// GUIDE_ID 0 selects the first-run guide, while move_guide uses 1 for the same
			// GuideFragment class.
			bundle5.putInt("GUIDE_ID", 0);
			firstGuideFragment = new GuideFragment();
			firstGuideFragment.setArguments(bundle5);
			firstGuideFragment.setRootActivity(this);
			fragment = firstGuideFragment;
			name = "fragment_first_guide";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_stamp")) {
			// Without the point flag, stamps are used. STAMP_REQUEST is sent with "users_id=" plus
			// the user id, and the stamp screen is shown after a fixed 2000 ms whether or not a
			// response has come back.
			if(!appConfig.isPointFlag()){
				if (stampFragment == null) {
					stampFragment = new StampFragment();
					stampFragment.setRootActivity(this);
				}
				showLoading(true);
				String qrUserId = "users_id="+userInfo.getUserId();
				apiClient.sendRequest("STAMP_REQUEST", this,qrUserId, null);


				new Handler().postDelayed((new Runnable() {
					@Override
					public void run() {
						showFragment(stampFragment, "fragment_stamp");
					}
				}), 2000);
				return;
			}else{
				// With the point flag, a stored auth token for appId decides the path. An empty
				// token shows PointFragment directly without any request.
				String token = AppPreferences.getInstance(appContext).getAuthToken(appId);
				if(!token.equals("")){
					if (pointDetailFragment == null) {
						pointDetailFragment = new PointDetailFragment();
						pointDetailFragment.setRootActivity(this);
					}
					showLoading(true);
					// Unlike the stamp request, this parameter string starts with "&". For user 34
					// it reads "&users_id=34".
					String qrUserId = "&users_id="+userInfo.getUserId();
					apiClient.sendRequest("GET_POINT", this,qrUserId, null);
					final Handler handler = new Handler();
					// polls until the point response has arrived
					handler.postDelayed((new Runnable() {
						@Override
						public void run() {
							if (pointResponse.resultCode != null){
								handler.removeCallbacks(this);
								// A resultCode of "100" opens the point detail screen, and any
								// other code falls back to the cached PointFragment.
								if(pointResponse.resultCode.equals("100")){
									showFragment(pointDetailFragment, "fragment_point_detail");
								}else{
									if (pointFragment == null) {
										pointFragment = new PointFragment();
										pointFragment.setRootActivity(RootActivityImpl.this);
									}
									showFragment(pointFragment, "fragment_point");
								}
							} else {
								handler.postDelayed(this, 200);
							}
						}
					}), 800);
					return;
				}else{
					if (pointFragment == null) {
						pointFragment = new PointFragment();
						pointFragment.setRootActivity(this);
					}
					fragment = pointFragment;
					name = "fragment point";
					showFragment(fragment, name);
					return;
				}
			}
		} else if (nameAction.equals("move_point_detail")) {
			if (pointDetailFragment == null) {
				pointDetailFragment = new PointDetailFragment();
				pointDetailFragment.setRootActivity(this);
			}
			fragment = pointDetailFragment;
			name = "fragment_point_detail";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_point")) {
			if (pointFragment == null) {
				pointFragment = new PointFragment();
				pointFragment.setRootActivity(this);
			}
			fragment = pointFragment;
			name = "fragment_point";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_member_barcode")) {
			// Built once and reused, and pushed through replaceFragment2 rather than showFragment.
			if (memberBarcodeFragment == null) {
				memberBarcodeFragment = new MemberCardScanFragment();
				memberBarcodeFragment.setRootActivity(this);
			}
			fragment = memberBarcodeFragment;
			name="framment_member_barcode";
			replaceFragment2(fragment, name, false, true);
			return;
		} else if (nameAction.equals("move_qrcode")) {
			// The error dialog path clears adShowing first so that the next navigation is not
			// blocked. The QR camera fragment is otherwise new on every call.
			if(alertShown){
				adShowing = false;
				String errorTitle = this.resources.getString(R.string.dialog_error_title);
				String errorMsg = this.resources.getString(R.string.dialog_stamp_network_error);
				String errorButton = this.resources.getString(R.string.dialog_button_ok);
				this.showAlertDialog(errorTitle, errorMsg, errorButton);
				return;
			}else{
				QRCodeCameraFragment fragment5 = new QRCodeCameraFragment();
				fragment = fragment5;
				fragment5.setRootActivity(this);
				name="fragment_qrcode";
				showFragment(fragment, name);
				return;
			}
		} else if (nameAction.equals("move_barcode")) {
			BarCodeCameraFragment fragment5 = new BarCodeCameraFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name="fragment_barcode";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_timeline")) {
			// Because timelineFragment was set to null at the top of the method, this check always
			// builds a new fragment. The payload Bundle becomes its arguments.
			if(timelineFragment == null){
				timelineFragment = new TimelineFragment();
				timelineFragment.setRootActivity(this);
			}
			timelineFragment.setArguments((Bundle) dataAction);
			fragment = timelineFragment;
			name="fragment_timeline";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_reserve")) {
			ReserveFragment fragment5 = new ReserveFragment();
			fragment = fragment5;
			fragment5.setArguments((Bundle) dataAction);
			fragment5.setRootActivity(this);
			name="fragment_reserve";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_timeline_detail")) {
			TimelineDetailFragment fragment5 = new TimelineDetailFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name="fragment_timeline_detail";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_timeline_editor")) {
			// Uses replaceFragment with both flags false, while move_timeline uses showFragment
			// for the same class and tag.
			timelineFragment = new TimelineFragment();
			timelineFragment.setArguments((Bundle) dataAction);
			timelineFragment.setRootActivity(this);
			fragment = timelineFragment;
			name="fragment_timeline";
			replaceFragment(fragment, name, false, false);
			return;
		} else if (nameAction.equals("move_ticket_detail")) {
			ticketDetailFragment = new TicketDetailFragment();
			ticketDetailFragment.setArguments((Bundle) dataAction);
			ticketDetailFragment.setRootActivity(this);
			fragment = ticketDetailFragment;
			name="fragment_ticket_detail";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_news")) {
			// No screen is shown in this branch. It sets canCommit and sends NEWS_REQUEST, and the
			// cached newsFragment stays ready for later use.
			if(newsFragment == null){
                newsFragment = new NewsFragment();
                newsFragment.setRootActivity(this);
			}

			canCommit = true;
			// For appId "12" and user 34, the parameter string is "apps_id=12&users_id=34", with
			// no leading "&".
			String params = "apps_id="+appId +
					"&users_id=" + userInfo.getUserId();
			apiClient.sendRequest("NEWS_REQUEST", this, params, null);
			return;

		} else if (nameAction.equals("move_facebook")) {
			if(facebookFragment == null){
				facebookFragment = new FacebookFragment();
				facebookFragment.setRootActivity(this);
			}
			fragment = facebookFragment;
			name="fragment_facebook";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_news_detail")) {
			newsDetailFragment = new NewsDetailFragment();
			newsDetailFragment.setArguments((Bundle)dataAction);
			newsDetailFragment.setRootActivity(this);
            fragment = newsDetailFragment;
            name="fragment_news_detail";
            showFragment(fragment, name);
            return;
        } else if (nameAction.equals("move_web")) {
            Bundle args = (Bundle)dataAction;
			// The in-app path runs only while appReady is false and the bundle has no OPENWEB key.
			// Otherwise the URL goes through appendMembersParam and may leave the app.
			if(!appReady && !args.containsKey("OPENWEB")){
				if(adDialogFragment != null){
					dismissSplash();
				}
				// Reuse needs changed false, callAttempts exactly 10 and no Drawer key. In that
				// case an existing WebFragment takes the new arguments, or, when there is none,
				// openUrlOrFragment decides from MOVE_URL. With callAttempts 9, a new WebFragment
				// is built.
				if(!changed && callAttempts == 10 && !args.containsKey("Drawer")){
					if(activeFragmentHolder == null){
						String address = args.getString("MOVE_URL");
						openUrlOrFragment(address, args);
						return;
					}else{
						activeFragmentHolder.applyArguments(args);
						return;
					}
				}else{
					activeFragmentHolder = new WebFragment();
					activeFragmentHolder.setArguments(args);
					activeFragmentHolder.setRootActivity(this);
					// dialogShown selects which transaction helper commits the new WebFragment
					// under the fragment_web tag.
					if (!dialogShown) {
						replaceFragment2(activeFragmentHolder, "fragment_web", false, true);
					} else {
						replaceFragment(activeFragmentHolder, "fragment_web", false, true);
					}
					fragment = activeFragmentHolder;
					name = "fragment_web";
				}
			}else {
				String address = args.getString("MOVE_URL");
				String urlResult = appendMembersParam(address);
				// The startsWith("http") test also accepts https addresses. Any other scheme, or
				// an empty result, gets the error dialog.
				if(urlResult.startsWith("http")){
					externalLinkOpened = true;
					Uri uri = Uri.parse(urlResult);
					Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myWebLink);
					return;
				}else{
					adShowing = false;
					String errorTitle = this.resources.getString(R.string.dialog_error_title);
					String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
					String errorButton = this.resources.getString(R.string.dialog_button_close);
					// setCancelable(false) is applied to the dialog already returned by show, so
					// the back key cannot close it and only the close button dismisses it.
					new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
							.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show().setCancelable(false);
					return;
				}
			}
		} else if (nameAction.equals("move_web_zuttoride")) {
			Bundle args = (Bundle)dataAction;
			// While appReady is false, a WebFragment2 falls through to the shared push under
			// fragment_web_zuttoride. The browser path here leaves externalLinkOpened unchanged,
			// unlike move_web.
			if(!appReady){
				a2wFragment = new WebFragment2();
				a2wFragment.setArguments(args);
				a2wFragment.setRootActivity(this);
				fragment = a2wFragment;
				name="fragment_web_zuttoride";
			}else{
				String address = args.getString("MOVE_URL");
				String urlResult = appendMembersParam(address);
				if(urlResult.startsWith("http")){
					Uri uri = Uri.parse(urlResult);
					Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myWebLink);
					return;
				}else{
					adShowing = false;
					String errorTitle = this.resources.getString(R.string.dialog_error_title);
					String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
					String errorButton = this.resources.getString(R.string.dialog_button_close);
					new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
							.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show().setCancelable(false);
					return;
				}
			}
		} else if (nameAction.equals("move_web_shake")) {
			// The in-app path always builds a new WebFragment through replaceFragment2 and starts
			// the alert sound if it is not already playing. The browser path uses MOVE_URL as
			// given, without appendMembersParam.
			if(!appReady){
				Bundle args = (Bundle)dataAction;
				activeFragmentHolder = new WebFragment();
				activeFragmentHolder.setArguments(args);
				activeFragmentHolder.setRootActivity(RootActivityImpl.this);
				replaceFragment2(activeFragmentHolder,"fragment_web",false,true);
				if(!alertSoundPlayer.isPlaying()){
					alertSoundPlayer.start();
				}
				return;
			}else{
				String address = ((Bundle)dataAction).getString("MOVE_URL");
				if(address.startsWith("http")){
					Uri uri = Uri.parse(address);
					Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myWebLink);
					return;
				}else{
					adShowing = false;
					String errorTitle = this.resources.getString(R.string.dialog_error_title);
					String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
					String errorButton = this.resources.getString(R.string.dialog_button_close);
					new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
							.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show().setCancelable(false);
					return;
				}
			}
		} else if (nameAction.equals("move_introduce")) {
			// Built once and reused on later visits, and also shared with the top-image path that
			// opens the same screen.
			if(introduceFragment == null){
				introduceFragment = new IntroduceFragment();
                introduceFragment.setRootActivity(this);
			}
			fragment = introduceFragment;
			name="fragment_introduce";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_coupon")) {
			CouponListFragment fragment5 = new CouponListFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name="fragment_coupon";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_coupon_detail")) {
			// One CouponDetailFragment is reused here, and each call replaces its arguments with
			// the new payload Bundle.
			if(couponDetailFragment == null){
				couponDetailFragment = new CouponDetailFragment();
			}
			couponDetailFragment.setArguments((Bundle)dataAction);
			couponDetailFragment.setRootActivity(this);
			fragment = couponDetailFragment;
			name="fragment_coupon_detail";
			showFragment(fragment, name);
			return;
		}else if (nameAction.equals("move_scratch")) {
			// Posted to the main looper, so the swap runs after the current work finishes. It pops
			// the top back-stack entry, then pushes a new coupon detail built from the same
			// payload in its place.
			final Handler	handler =new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					fragmentManager.popBackStack();
					couponDetailFragment = new CouponDetailFragment();
					couponDetailFragment.setArguments((Bundle) dataAction);
					couponDetailFragment.setRootActivity(RootActivityImpl.this);
					replaceFragment(couponDetailFragment, "fragment_coupon_detail", false, true);
				}
			});
			return;
		} else if (nameAction.equals("move_shop")) {
			Bundle args = (Bundle)dataAction;
            ShopFragment fragment5 = new ShopFragment();
            fragment = fragment5;
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
			// The CATEGORY_ID read here is not stored. The whole Bundle is already the fragment's
			// arguments, and the branch falls through to the shared push.
			args.getInt("CATEGORY_ID");
			name="fragment_shop";
        } else if (nameAction.equals("move_category")) {
			Bundle args = (Bundle)dataAction;
            CategoryFragment fragment5 = new CategoryFragment();
            fragment = fragment5;
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
            name="fragment_category";
        } else if (nameAction.equals("move_access")) {
            Bundle args=null;
			// isFirstLaunch is overwritten with the favorite shop category flag. With accessMode
			// and the flag both true and a payload shop_id of 5, the arguments become {shop_id:
			// 5}. In every other case they are {INFO_ID: -1}, and the payload is not read.
			if(accessMode){
				isFirstLaunch = appConfig.isFavoriteShopCategoryFlag();
				int id = 0;
				Bundle data = (Bundle)dataAction;
				if(isFirstLaunch){
					id = data.getInt("shop_id");
				}
				if(isFirstLaunch){
					args = new Bundle();
					args.putInt("shop_id", id);
				}else{
					args = new Bundle();
					args.putInt("INFO_ID", -1);
				}
				AccessFragment fragment5 = new AccessFragment();
				fragment = fragment5;
			}else {
				args = new Bundle();
				args.putInt("INFO_ID", -1);
				AccessFragment fragment5 = new AccessFragment();
				fragment = fragment5;
			}

			fragment.setArguments(args);
			fragment.setRootActivity(this);
			name="fragment_access";
			replaceFragment(fragment, name,false,true);
			return;
		} else if (nameAction.equals("move_access_branch")) {
            // Both this and move_branch pass the payload to a new AccessFragment and fall through
            // to the shared push, differing only in tag.
            AccessFragment fragment5 = new AccessFragment();
            fragment = fragment5;
			fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_access_branch";

        } else if (nameAction.equals("move_branch")) {
			AccessFragment fragment5 = new AccessFragment();
			fragment = fragment5;
			fragment5.setArguments((Bundle)dataAction);
			fragment5.setRootActivity(this);
			name="fragment_branch";
        } else if (nameAction.equals("move_menu_category")) {
            MenuCategoryFragment fragment5 = new MenuCategoryFragment();
            fragment5.setRootActivity(this);
            fragment = fragment5;
			// The back-stack tag here is nameClass, the caller's class name, not a fixed fragment
			// tag.
			replaceFragment(fragment, nameClass,false,true);
			return;
		} else if (nameAction.equals("move_menu_detail")) {
            MenuDetailFragment fragment5 = new MenuDetailFragment();
            fragment = fragment5;
            fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_menu_detail";
        } else if (nameAction.equals("move_menu")) {
            MenuFragment fragment5 = new MenuFragment();
            fragment = fragment5;
            fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_menu";
        } else if (nameAction.equals("move_setting")) {
            // This and the following two settings actions build their fragment and fall through to
            // the shared replaceFragment call at the end.
            settingFragment = new SettingFragment();
            settingFragment.setRootActivity(this);
            fragment = settingFragment;
            name="fragment_setting";
        } else if (nameAction.equals("move_settingtrans")) {
			SettingTransFragment fragment5 = new SettingTransFragment();
			fragment = fragment5;
			fragment5.setRootActivity(this);
			name = "fragment_changetrans";
        } else if (nameAction.equals("move_changetrans")) {
            changeTransFragment = new ChangeTransFragment();
			changeTransFragment.setRootActivity(this);
			fragment = changeTransFragment;
			name = "fragment_changetrans";
        } else if (nameAction.equals("move_faq")) {
			// SETTING_ID 0 selects the FAQ table, and move_howto uses 1 for the same class and
			// tag, with different replace flags.
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 0);
			SettingTableFragment fragment5 = new SettingTableFragment();
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
            fragment = fragment5;
			replaceFragment(fragment, "fragment_setting_table",false,true);
			return;
        } else if (nameAction.equals("move_howto")) {
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 1);
			SettingTableFragment fragment5 = new SettingTableFragment();
            fragment5.setArguments(args);
            fragment5.setRootActivity(this);
			replaceFragment(fragment5, "fragment_setting_table",false,false);
			return;
		} else if (nameAction.equals("move_guide")) {
			Bundle args = new Bundle();
			args.putInt("GUIDE_ID", 1);
			GuideFragment fragment5 = new GuideFragment();
			fragment5.setArguments(args);
			fragment5.setRootActivity(this);
			replaceFragment(fragment5, "fragment_guide",false,false);
			return;
		} else if (nameAction.equals("move_rule")) {
			// The rule and privacy pages take their URL from string resources and pass ACCESS 1 to
			// openUrlOrFragment, which decides how the page opens.
			Bundle args = new Bundle();
			args.putInt("ACCESS", 1);
			String urlAddress = getString(R.string.setting_rule_address);
			openUrlOrFragment(urlAddress, args);
			return;
        } else if (nameAction.equals("move_privacy")) {
			Bundle args = new Bundle();
			args.putInt("ACCESS", 1);
			String urlAddress = getString(R.string.setting_privacy_address);
			openUrlOrFragment(urlAddress, args);
			return;
		} else if (nameAction.equals("move_license")) {
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 1);
			LicenseFragment fragment5 = new LicenseFragment();
			fragment5.setArguments(args);
			fragment5.setRootActivity(this);
			replaceFragment(fragment5, "fragment_license",false,false);
			return;
		} else if (nameAction.equals("move_contact")) {
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps and fills in the
            // recipient from appSettingsStore.
            Intent mailIntent = new Intent(
					Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", appSettingsStore.mailAddress, null));
			mailIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					this.resources
                            .getString(R.string.subject_email));

			// The body is the stored text followed by the user name, a content prompt, a separator
			// line, then the Android release, the manufacturer and model, the user id, the app
			// name and the app version from appVersion.
			String mailBody = appSettingsStore.mailBody +
					"\n \n" + this.resources.getString(R.string.username_email)+userInfo.getUserName() +
					"\n"+this.resources.getString(R.string.content_email) +
					"\n\n_____________________________" +
					"\n"+this.resources.getString(R.string.info_phone) +
					"\n\n"+this.resources.getString(R.string.os_phone) + "Android - "+Build.VERSION.RELEASE +
					"\n"+this.resources.getString(R.string.info_version) + Build.MANUFACTURER + " - " + Build.MODEL +
					"\n"+this.resources.getString(R.string.usernumber_phone) + userInfo.getUserId() +
					"\n"+this.resources.getString(R.string.name_app) + appConfig.getAppName() +
					"\n"+this.resources.getString(R.string.version_app) + appVersion.currentVersion + "\n";
            mailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

			// A null chooser title makes the system use its default heading.
			Intent chooserIntent = Intent.createChooser(mailIntent, null);
			startActivity(chooserIntent);
			return;
		} else if (nameAction.equals("move_timeline_howto")) {
			Bundle args = new Bundle();
			args.putInt("SETTING_ID", 1);
			SettingDetailFragment fragment5 = new SettingDetailFragment();
			fragment5.setArguments(args);
			fragment5.setRootActivity(this);
			// This is the only setting screen pushed with both replace flags true.
			replaceFragment(fragment5, "fragment_setting_detail",true,true);
			return;
		} else if (nameAction.equals("move_web_a2w")) {
			Bundle args = new Bundle();
			// The a2w and c2w pages take their URL from string resources and hand it to
			// openUrlOrFragment with an empty Bundle.
			String urlAddress = resources.getString(R.string.a2w_url_976);
			openUrlOrFragment(urlAddress, args);
			return;
		} else if (nameAction.equals("move_web_c2w")) {
			Bundle args = new Bundle();
			String urlAddress = resources.getString(R.string.c2w_url_976);
			openUrlOrFragment(urlAddress, args);
			return;
		} else if (nameAction.equals("move_setting_detail")) {
            SettingDetailFragment fragment5 = new SettingDetailFragment();
            fragment = fragment5;
            fragment5.setArguments((Bundle)dataAction);
            fragment5.setRootActivity(this);
            name="fragment_setting_detail";
            replaceFragment(fragment, name, false, false);
            return;
        }else if (nameAction.equals("move_mypage")) {
			CtcTutorialFragment fragment5 = new CtcTutorialFragment();
			fragment5.setRootActivity(this);
			name="fragment_ctc_tutorial";
			replaceFragment(fragment5, name,false,false);
			return;
        } else if (nameAction.equals("move_loadservice")) {
			// The load service and both road service screens are new on every call, take the
			// payload Bundle as arguments, and go through showFragment.
			loadServiceFragment = new LoadServiceFragment();
			loadServiceFragment.setArguments((Bundle)dataAction);
			loadServiceFragment.setRootActivity(this);
			fragment = loadServiceFragment;
			name="fragment_load_service";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_road_service")) {
			addressFragment = new RoadServiceMapFragment();
			addressFragment.setArguments((Bundle)dataAction);
			addressFragment.setRootActivity(this);
			fragment = addressFragment;
			name="fragment_road_service";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_road_service_input")) {
            contactFragment = new RoadServiceInputFragment();
			contactFragment.setArguments((Bundle)dataAction);
            contactFragment.setRootActivity(this);
            fragment = contactFragment;
			name="fragment_road_service_input";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_zuttoride_login")) {
			// Runs the same per-id token loop as move_member in zuttoride mode, but it does not
			// clear cardList. Its delayed task builds the list fragment from the payload instead
			// of an ICON_MENU bundle.
			String[] ids = AppPreferences.getInstance(appContext).getArrayUser().split(",");
			if (ids.length != 0){
				for (int i = 0; i < ids.length; i++) {
					String id = ids[i];
					String token = AppPreferences.getInstance(appContext).getZuttorideToken(id);
					if (token.equals("")) {
						isCollapsed = false;
						isEditMode = false;
						Bundle args = new Bundle();
						args.putBoolean("ICON_MENU", true);
						zuttorideLoginFragment = new MemberLoginFragment();
						zuttorideLoginFragment.setArguments(args);
						zuttorideLoginFragment.setRootActivity(this);
						showFragment(zuttorideLoginFragment, "fragment_zuttoride_member_login");

					} else {
							isCollapsed = true;
							showLoading(true);
							String securityHeader1 = "&token=" + token +
									"&mobile_number=" + userInfo.getUserId();
							apiClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, securityHeader1, null);
					}
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isCollapsed){
							if (memberCarListFragment == null) {
								memberCarListFragment = new ListMemberCardFragment();
								memberCarListFragment.setArguments((Bundle) dataAction);
								memberCarListFragment.setRootActivity(RootActivityImpl.this);
							}
							showFragment(memberCarListFragment, "fragment_list_member_car");
						}
					}
				}, 1000);
				return;
			} else {
				// Reached only when the stored text splits into no ids. The payload becomes the
				// login screen's arguments.
				zuttorideLoginFragment = new MemberLoginFragment();
				zuttorideLoginFragment.setArguments((Bundle)dataAction);
				zuttorideLoginFragment.setRootActivity(this);
				fragment = zuttorideLoginFragment;
				name = "fragment_zuttoride_member_login";
				showFragment(fragment, name);
				return;
			}
		} else if (nameAction.equals("move_zuttoride_member_login")) {
			zuttorideLoginFragment = new MemberLoginFragment();
			zuttorideLoginFragment.setArguments((Bundle)dataAction);
			zuttorideLoginFragment.setRootActivity(this);
			fragment = zuttorideLoginFragment;
			name = "fragment_zuttoride_member_login";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_list_car")) {
			memberCarListFragment = new ListMemberCardFragment();
			memberCarListFragment.setArguments((Bundle)dataAction);
			memberCarListFragment.setRootActivity(this);
			fragment = memberCarListFragment;
			name = "fragment_list_member_car";
			showFragment(fragment, name);
			return;
		} else if (nameAction.equals("move_member_car_menu")) {
			// The car menu is shown through the fragment's own show method with a fresh
			// transaction under the tag "Tag", not placed in the container.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			memberCarMenuFragment = MemberCardMenuFragment.newInstance();
			memberCarMenuFragment.setArguments((Bundle) dataAction);
			memberCarMenuFragment.show(ft, "Tag");
			return;
		}else if (nameClass.equals("NavigationFragment")) {
			if (nameAction.equals("move_member_card")) {
				// The member card fragment is cached, and MEMBER_ID 1 is applied only while it has
				// no arguments yet.
				if (memberCardFragment == null) {
					memberCardFragment = new MemberCardFragment();
				}
				Bundle args = new Bundle();
				args.putInt("MEMBER_ID", 1);
				if(memberCardFragment.getArguments() == null)
				{
					memberCardFragment.setArguments(args);
				}
				memberCardFragment.setRootActivity(this);
				fragment = memberCardFragment;
				name = "MOVE_MEACA";
				replaceFragment(fragment, name, false, false);
				return;
			}
			else if (nameAction.equals("move_timeline")) {
				// TimelineList タイムライン一覧表
				timelineFragment = new TimelineFragment();
				timelineFragment.setArguments((Bundle) dataAction);
				timelineFragment.setRootActivity(this);
				fragment = timelineFragment;
				name="fragment_timeline";
				replaceFragment(fragment, name, false, false);
				return;
			} else
				return;

		} else if (nameAction.equals("move_top_image")) {
			// The payload must be a numeric String, or Integer.valueOf throws
			// NumberFormatException. The loop has no break, so when several images share the id,
			// the last match supplies both the target and the URL.
			final int imageId = Integer.valueOf((String)dataAction);
			String moveTo = "";
			String moveUrlAddress = "";
			for (AppConfig2.TopImage topImage : appConfig.getTopImages()) {
				if(imageId == topImage.getImageId()){
					moveTo = topImage.getTarget();
					boolean restored = fragmentRestored;
					moveUrlAddress = topImage.getTargetUrl();
				}
			}
			// moveTo starts as "", so it is null only when a matched image returns a null target.
			// With no match, "" fails every label test and ends at the empty-URL branch.
			if(moveTo == null){
				adShowing = false;
				return;
			}
			// Each known target label opens its screen with a direct transaction into
			// R.id.container, using the same string as both tag and back-stack name.
			if(moveTo.equals("クーポン一覧表")){
				CouponListFragment couponListFragment = new CouponListFragment();
				couponListFragment.setRootActivity(RootActivityImpl.this);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, couponListFragment, "fragment_coupon");
				name = "fragment_coupon";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("ニュース一覧表")){
				if(newsFragment == null){
					newsFragment = new NewsFragment();
					newsFragment.setRootActivity(RootActivityImpl.this);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, newsFragment, "fragment_news");
				name = "fragment_news";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("メニュー一覧表")){
				MenuCategoryFragment menuCategoryFragment = new MenuCategoryFragment();
				menuCategoryFragment.setRootActivity(RootActivityImpl.this);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, menuCategoryFragment, "fragment_menu");
				name = "fragment_menu";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("お友達に紹介の最初の画面")){
				if(introduceFragment == null){
					introduceFragment = new IntroduceFragment();
					introduceFragment.setRootActivity(RootActivityImpl.this);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, introduceFragment, "fragment_introduce");
				name = "fragment_introduce";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("来店履歴の最初の画面")){
				if(historyFragment == null){
					historyFragment = new HistoryFragment();
					historyFragment.setRootActivity(RootActivityImpl.this);
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, historyFragment, "fragment_history");
				name = "fragment_history";
				ft.addToBackStack(name).commit();
				return;
			}else if(moveTo.equals("GMOCheckIn")){
				// This target starts a separate activity instead of changing fragments.
				Intent intent = new Intent(RootActivityImpl.this, GMOCheckInView.class);
				startActivity(intent);
				return;
			}else if(moveTo.equals("生協")){
					// For this target, the top image's URL field holds JSON array text of {code,
					// url} entries rather than a plain address. It is parsed later inside the
					// history callback.
					final String url2 = new String(moveUrlAddress);
					CtcManager ctcManager = new CtcManager(this, new CtcManager.CtcCallback() {
						@Override
						public void onLoginResult(String responseBody) {}
						@Override
						public void onRegisterResult(String responseBody) {}
						@Override
						public void onCardLookupResult(String responseBody) {}
						@Override
						public void onHistoryResult(String responseBody) {
							try {
								// With entries [{code "0", url A}, {code "7", url B}], a coopCode
								// of "7" gives B and "9" falls back to A. If no entry matches and
								// none has code "0", url stays "" and that empty address goes to
								// openUrlOrFragment.
								JSONArray response2 = new JSONArray(url2);
								JSONObject response3 = new JSONObject(responseBody);
								if(response2 != null && response3 != null){
									if(!response3.isNull("coopCode")) {
										final String code = response3.getString("coopCode");
										String url = "";
										String defaultUrl = "";
										// the entry with code "0" is the fallback URL
										for (int i = 0; i < response2.length(); i++) {
											JSONObject obj = response2.getJSONObject(i);
											String key = obj.getString("code");
											if (key.equals(code)) {
												url = obj.getString("url");
												break;
											} else if (key.equals("0")) {
												defaultUrl = obj.getString("url");
											}
										}
										if (url == null || url.length() == 0) {
											url = defaultUrl;
										}
										final String url3 = new String(url);
										// Posting to the main looper runs the fragment work on the
										// main thread, whatever thread delivers the callback.
										final Handler handler = new Handler(Looper.getMainLooper());
										handler.post(new Runnable() {
											@Override
											public void run() {
												Bundle args3 = new Bundle();
												args3.putString("MOVE_URL", url3);
												args3.putString("ACCESS", "1");
												openUrlOrFragment(url3, args3);
											}
										});
										// This return still runs the finally block, so adShowing
										// is cleared before the posted runnable opens the URL.
										return;
									}
								}
								adShowing = false;
							} catch (JSONException e) {
							} finally {
								adShowing = false;
							}
						}
						@Override
						public void onStatusResult(String responseBody) {}
						@Override
						public void onUserInfoResult(String responseBody) {}
					});
					// Without a CTC login, a link page receives the raw JSON text as TARGET_URL.
					// With one, fetchHistory triggers onHistoryResult above.
					if (!ctcManager.isLoggedIn()) {
						CtcLinkPageFragment ctcTopImageFragment = new CtcLinkPageFragment();
						ctcTopImageFragment.setRootActivity(RootActivityImpl.this);
						Bundle args = new Bundle();
						args.putString("TARGET_URL", moveUrlAddress);
						ctcTopImageFragment.setArguments(args);
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.container, ctcTopImageFragment, "fragment_linkpage")
								.addToBackStack("fragment_linkpage").commit();
						return;
					} else {
						ctcManager.fetchHistory();
					}
					return;
			}else if(moveUrlAddress == null || moveUrlAddress.equals("")){
				adShowing = false;
				return;
			}else{
				// Once appReady is true, the guard is released up front. An http or https address
				// gets appendMembersParam and opens in the browser, and any other address shows
				// the error dialog.
				if(appReady){
					adShowing = false;
					if(moveUrlAddress.startsWith("http")){
						externalLinkOpened = true;
						String url = appendMembersParam(moveUrlAddress);
						Uri uri = Uri.parse(url);
						Intent myWebLink = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(myWebLink);
						return;
					}else{
						String errorTitle = this.resources.getString(R.string.dialog_error_title);
						String errorMsg = this.resources.getString(R.string.dialog_address_enabled);
						String errorButton = this.resources.getString(R.string.dialog_button_close);
						new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorMsg)
								.setPositiveButton(errorButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show().setCancelable(false);
						return;
					}
				}else if(moveUrlAddress.startsWith("http")||moveUrlAddress.startsWith("https")){
					// Before appReady, a web address opens in a new in-app WebFragment under
					// fragment_web, and any other address is dropped silently.
					Bundle args = new Bundle();
					args.putString("MOVE_URL", moveUrlAddress);
					WebFragment fragment5 = new WebFragment();
					fragment5.setArguments(args);
					fragment5.setRootActivity(this);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
							.replace(R.id.container, fragment5, "fragment_web");
					name = "fragment_web";
					ft.addToBackStack(name).commit();
					return;
				}else{
					adShowing = false;
					return;
				}
			}
        } else {
			return;
		}

		// Shared push for branches that set fragment and name and did not return.
		replaceFragment(fragment, name,false, true);
    }

    /**
     * Drives the authorization WebView: it shows a spinner while each page loads and, once a page
     * finishes, makes the page report its code element through a JavaScript alert.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap facIcon) {
            // The dialog is created once per client on the first page start and then reused, with
            // the loading message from resources. Style 0 is the spinner style.
            if (progressDialog == null) {
                String pageTitleRaw = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);

                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(pageTitleRaw);
                progressDialog.setProgressStyle(0);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // hide keeps the dialog for the next onPageStarted instead of dismissing it.
            progressDialog.hide();
            // The script alerts the text of the first code element when one exists. That alert
            // reaches JsAlertChromeClient.onJsAlert, which reads the PIN from it.
            String str = "javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);";
            view.loadUrl(str);
        }

        public PageWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// the Twitter authorize page is replaced by the prepared authorization URL
            view.loadUrl(RootActivityImpl.this.authUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.authUrl : url);
            // Returning true stops the WebView from loading the URL itself, because loadUrl above
            // already started the chosen page.
            return true;
        }
    }

    /**
     * Receives the alert raised by the script injected in PageWebViewClient.onPageFinished and
     * treats its message as the PIN.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {

			// The auth WebView is hidden on every alert, even one with an empty message.
			RootActivityImpl.this.authWebView.setVisibility(View.INVISIBLE);
			if (message != null && message.length() != 0) {
				RootActivityImpl.this.introduceFragment.submitTwitterPin(message);
			}

            // Returning true marks the alert as handled, so the WebView shows no dialog of its
            // own.
            return true;

        }

    }

}

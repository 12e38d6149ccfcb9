/*
 * Hosts fragments in a single container, filters beacon range events through stored beacon records
 * before showing ads, and drives a web view that shows a spinner while pages load. After each page
 * load, the web view raises a JavaScript alert with the text of the page's first code element.
 * Beacon handling reads the static user store and the install tag. It shares callInProgress,
 * checkedA, alertShown and pendingIntent with the ad display helpers. Removing a shop rewrites the
 * stored shop list, refreshes couponList and cachedShopCount, then clears that key's preferences.
 */
package jp.gartador.copro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.beacon.BeaconStore;
import jp.gartador.copro.beacon.model.Beacon2;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.CouponData;
import jp.gartador.copro.config.ShopAppInfoList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.prefs.AppPreferences;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.network.image.NetworkClient;
import jp.gartador.copro.network.service.SleepAlertDialogActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ルートアクティビティクラス.
 *
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener, BeaconManager.BeaconListener, AbstractCommonFragment.FragmentCallback,
		NewsDialogFragment.Listener, NetworkClient.ResponseCallback {

	public static UserDataStore userInfo;
	public static boolean callQueueDone;

	public String appId;
	private Context appContext;
	public final String logTag;
	private String installTag;

	private boolean adShowing;

	private FragmentManager fragmentManager;
	private String adMessage;
	private String adTitle;
	private boolean callInProgress;
	private boolean checkedA;
	public float density;
	private ProgressDialog loadingDialog;
	public boolean backgrounded;
	public boolean alertEnabled;
	private boolean alertShown;
	private Intent pendingIntent;

	private class JsAlertChromeClient extends WebChromeClient {

		/**
		 * Hides the web view whenever the page raises an alert and passes only a non-empty message
		 * to introduceFragment. Returning true tells WebView the alert is handled, so no default
		 * dialog appears.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			webView.setVisibility(View.INVISIBLE);
			if (null != message && message.length() != 0) {
				introduceFragment.showMessage(message);
			}
			return true;
		}
	}

	public int cachedShopCount;

	public boolean flagS = false;

	private class PageWebViewClient extends WebViewClient {

		/**
		 * Created on the first page start and reused for every later load, so each load shows and
		 * hides the same spinner.
		 */
		private ProgressDialog progressDialog;

		public PageWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			this.progressDialog.hide();
			// The injected script alerts only when a code element exists, and JsAlertChromeClient
			// receives that alert.
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (this.progressDialog == null) {
				String message = resources.getString(R.string.dialog_load_message);

				this.progressDialog = new ProgressDialog(view.getContext());
				this.progressDialog.setMessage(message);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			this.progressDialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String loadUrl; // 加工でき得る場合は加工後のURL

			if (authUrl != null) {
				if (url.equals("https://twitter.com/oauth/authorize")) {
					loadUrl = authUrl;
				} else {
					loadUrl = url;
				}
			} else {
				loadUrl = url;
			}
			view.loadUrl(loadUrl);

			return true;
		}
	}

	/**
	 * アクセスなし通知イベント ビーコン通信から外れた
	 *
	 * @param info
	 */
	@Override
	public void onBeaconLost(Beacon2 info) {
	}

	private String alertTime;
	private String alertDate;

	/**
	 * アクセスあり通知イベント ビーコン通信圏内に入った
	 *
	 * @param info
	 * @param distance
	 */
	@Override
	public void onBeaconRange(Beacon2 info, int distance) {
        // Range events are ignored until the install tag is INSTALL_END, a user id exists and the
        // activity is not backgrounded.
        if (!installTag.equals("INSTALL_END"))
            return;

		if (userInfo.getUserId().equals("")) {
			return;
		}

		if (backgrounded) {
			return;
		}

		try {
			boolean hasRecord = BeaconStore.hasRecord(this, info);
			String uuid = info.getUuid();

			// Beacons without a stored record are dropped, so every later step can rely on
			// BeaconStore data for this beacon.
			if (!hasRecord) {
				return;
			}

			// Distances 2 and 3 drop beacons whose ad type is 2, and any other distance passes
			// through.
			switch (distance) {
			case 2:
			case 3:
				if (BeaconStore.getAdType(this, info) == 2) {
					return;
				}
				break;
			default:
				break;
			}

			if (hasRecord) {
				// Quota, active day and time window are checked in that order, and the first
				// failing check ends handling.
				if (!BeaconStore.hasQuota(this, info)) {
					return;
				}

				if (!BeaconStore.isActiveToday(this, info)) {
					return;
				}

				if (!BeaconStore.isWithinTimeWindow(this, info)) {
					return;
				}

				// MAIN LOGIC
				if (BeaconStore.getAdType(this, info) == 3) {
					// Once the call queue is done, callInProgress lets only one ad start. It is
					// set even when checkedA is false, so later events stay blocked until
					// something clears it.
					if (callQueueDone) {
						if (callInProgress) {
							return;
						} else {
							if (checkedA) {
								callInProgress = true;
								// Parsing and re-stringifying normalizes the numbers, so a major
								// of "007" becomes title "7". Non-numeric values throw and are
								// swallowed by the catch below.
								int MajorId = Integer.parseInt(info.getMajor());
								int MinorId = Integer.parseInt(info.getMinor());
								adTitle = String.valueOf(MajorId);
								adMessage = String.valueOf(MinorId);
								showNewsAd(uuid, adTitle, adMessage);
							} else {
								callInProgress = true;
							}
						}
					} else {
						// Before the queue is done, only the first event is recorded, because
						// pendingIntent stays non-null afterwards. That event stores uuid and
						// major, flags the popup and broadcasts the beacon.
						if (pendingIntent == null) {

							alertDate = info.getUuid();
							alertTime = info.getMajor();

							// Replaces the raw major stored on the previous line with its
							// normalized integer form.
							alertTime = String.valueOf(Integer.parseInt(info.getMajor()));

							AppPreferences.getInstance(appContext).setBeaconUuid(appId, alertDate);
							AppPreferences.getInstance(appContext).setBeaconMajor(appId, alertTime);
							AppPreferences.getInstance(appContext).setOpenPop(appId, true);

                            BeaconStore.broadcastBeacon(this, info);

                            pendingIntent = new Intent(this, SleepAlertDialogActivity.class);
						}
					}

                } else if (BeaconStore.getAdType(this, info) == 2) {
					// Ad type 2 shows a notice only when checkedA and alertEnabled are set and
					// alertShown is not.
					if (!checkedA) {
						return;
					}

					if (alertEnabled) {
						if (!alertShown) {

                        	String uuid2 = info.getUuid();
                        	int major = Integer.parseInt(info.getMajor());
                        	int minor = Integer.parseInt(info.getMinor());
                        	showBeaconNotice(uuid2, String.valueOf(major), String.valueOf(minor));
                    	}
					}
				} else {
					return;
				}
			}
		} catch (Exception e) {
			// NOP
		}
	}

	/**
	 * Passing true creates and shows a non-cancelable spinner only when none exists, so repeated
	 * calls never stack dialogs. Passing false dismisses and releases it unless flagS is set.
	 */
	public void onShowLoading(boolean state) {

		if (state) {

			if (loadingDialog == null) {
				String message = getResources().getString(R.string.dialog_load_message);

				loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(message);
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.show();
				loadingDialog.setCancelable(false);
			}
		} else {
			if (flagS == false) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		}
	}

	public void clearPending() {
		adShowing = false;
	}

	public static boolean debugMode;
	public static CouponData couponData = new CouponData();
	List<ShopAppInfoList> couponList;

	/**
	 * Looks up the coupon whose getId equals couponId and logs its getCouponId under COUPON_ID. A
	 * matching coupon must exist in couponData.
	 */
	public void moveToCouponDetail(int couponId) {

		List<CouponData.Coupon> coupons = couponData.getCoupons();

		CouponData.Coupon coupon = null;
		for (CouponData.Coupon coupon1 : coupons) {
			if (coupon1.getId() == couponId) {
				coupon = coupon1;
				break;
			}
		}

		int id2 = coupon.getCouponId();

		Bundle bundle = new Bundle();
		bundle.putInt("COUPON_ID", id2);

		onLog("RootActivity", "move_coupon_detail", bundle);

	}

	/**
	 * Replaces the container content and records the transaction on the back stack under tag.
	 * Modal screens slide up on enter and slide down on pop. commitAllowingStateLoss lets this run
	 * after state is saved, at the cost of the change being lost on restore.
	 */
	public void replaceFragment2(Fragment fragment, String tag, boolean hidden, boolean modal) {

		FragmentManager fm = fragmentManager;
		FragmentTransaction ft = fm.beginTransaction();
		if (modal)
		ft.setCustomAnimations(R.anim.fragment_slide_up_enter, R.anim.fragment_slide_up_exit,
				R.anim.fragment_slide_down_enter, R.anim.fragment_slide_down_exit);
		ft.replace(R.id.container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
	}

	public void clearUserData(String shopCode, String pass) {

		Gson gson = new Gson();
		JSONArray shopArray = new JSONArray();
		String jsonShopList = AppPreferences.getInstance(appContext).getArrayShop();
		Type type = new TypeToken<List<ShopAppInfoList>>() {
		}.getType();
		List<ShopAppInfoList> shopList = new Gson().fromJson(jsonShopList, type);

		// Keeps every stored shop whose code differs from shopCode, converting each one through
		// Gson to a JSONObject. For example, stored shops A, B and C with shopCode B leave A and
		// C, so cachedShopCount becomes 2.
		if (jsonShopList.length() != 0) {
			for (int i = 0; i < shopList.size(); i++) {

				if (!shopList.get(i).getShopCode().equals(shopCode)) {
					String itemJson = gson.toJson(shopList.get(i));
					// Items that fail to parse as a JSON object are silently left out of the
					// rewritten list.
					try {
						JSONObject nejo = new JSONObject(itemJson);
						shopArray.put(nejo);
					} catch (JSONException e) {
					}
				}

			}
		}
		AppPreferences.getInstance(this).setArrayShop(shopArray.toString());

		if (shopArray != null) {
			couponList = new Gson().fromJson(shopArray.toString(), new TypeToken<List<ShopAppInfoList>>() {
			}.getType());
		}
		cachedShopCount = couponList.size();
		// After the shop list is rewritten, language and user id for pass are reset to empty.
		// INSTALL_TAG_ and FuturePayRegist_ entries are removed from the preferences file named
		// prefKey plus "_" plus pass.
		AppPreferences.getInstance(this).setLanguage(pass, "");

		SharedPreferences sharedPreferences = getSharedPreferences(
				(AppConfig.getInstance().getPrefKey()) + "_" + pass, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("INSTALL_TAG_" + pass);
		editor.remove("FuturePayRegist_" + pass);
		editor.apply();

		AppPreferences.getInstance(this).setUserId(pass, "");
	}


}

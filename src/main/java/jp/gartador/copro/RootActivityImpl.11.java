/*
 * Main activity that hosts the content, footer, drawer and web fragments, and holds app-wide
 * static state (user data, config, ticket list) for them. Search fragments get their busy flags
 * reset through the alert dialog built here. Web pages load through a client that shows a spinner
 * and then runs script to raise the first code element's text as a JavaScript alert. A chrome
 * client catches that alert, hides the web view and passes the text to introduceFragment. JSON
 * requests are built around the stored user id and sent through ConfigLoadTask.
 */
package jp.gartador.copro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.copro.beacon.BeaconManager;
import jp.gartador.copro.beacon.model.Beacon2;
import jp.gartador.copro.common.dialog.DrawerMenuView;
import jp.gartador.copro.common.dialog.NavigationButton;
import jp.gartador.copro.common.fragment.AbstractCommonFragment;
import jp.gartador.copro.common.image.DiskBitmapCache;
import jp.gartador.copro.config.AppConfig;
import jp.gartador.copro.config.TicketList;
import jp.gartador.copro.config.UserDataStore;
import jp.gartador.copro.fragment.ContentFragment;
import jp.gartador.copro.fragment.FooterFragment;
import jp.gartador.copro.fragment.NewsDialogFragment;
import jp.gartador.copro.fragment.shop.AppSearchOmiseFragment;
import jp.gartador.copro.fragment.shop.WebFragment;
import jp.gartador.copro.fragment.wagamachi.AppSearchWagamachiFragment;
import jp.gartador.copro.network.image.NetworkClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity
implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BeaconManager.BeaconListener, AbstractCommonFragment.FragmentCallback, NewsDialogFragment.Listener, NetworkClient.ResponseCallback {
	public final int requestCode;
	private AlertDialog dialog;
	public final String TAG;
	/**ユーザー情報 */
	public static UserDataStore userInfo;
	public static boolean isDebug;
	/**
	 * Static, so every instance of this activity shares one config and one ticket list.
	 */
	public static AppConfig appConfig = new AppConfig();
	public static TicketList ticketList = new TicketList();
	public AppSearchOmiseFragment appSearchOmiseFragment;
	public AppSearchWagamachiFragment appSearchWagamachiFragment;
	public ContentFragment contentFragment;
	public FooterFragment footerFragment;
	private FragmentManager fragmentManager;
	private WebFragment searchResultFragment;
	public DiskBitmapCache bitmapCache;
	public DrawerLayout drawerLayout;
	public DrawerMenuView drawerMenuView;
	public float mKeisuu;
	/**
	 * When this is 0 and the drawer image type is nonzero, the drawer image is shown; any other
	 * count hides it.
	 */
	public int connectionCount;

	@Override
	public void onBeaconLost(Beacon2 arg0) {
	}
	
	/**
	 * The container flag is set before the show transaction and cleared only after the hide
	 * transaction is queued, so the container stays visible while the fragment is still shown.
	 */
	public void setFooterVisible(boolean visible) {
		// ドロワー内の画像はフッター状態に合わせて切り替える
		if(appConfig.drawerImageType != 0){
			ImageView image= (ImageView)drawerLayout.findViewById(jp.gartador.copro.R.id.imageView1);
			// For example, with connectionCount 0 the image becomes VISIBLE and with 3 it becomes
			// INVISIBLE, whatever the visible argument is.
			image.setVisibility((connectionCount == 0) ? View.VISIBLE : View.INVISIBLE);
		}
		if(visible){
			 footerFragment.setContainerVisible(visible);
			 getSupportFragmentManager().beginTransaction()
			 .show(footerFragment).commit();
		}else {
			// footerFragmentを隠す
			 getSupportFragmentManager().beginTransaction()
			 .hide(footerFragment).commit();
			footerFragment.setContainerVisible(visible);
		}
	}
	
	public float getDensity() {
		return mKeisuu;
	}

	/**
	 * One ProgressDialog per client is created lazily and reused across page loads; it is shown on
	 * each page start and hidden on each finish.
	 */
	private class PageWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;

		public PageWebViewClient() {
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			// Built on the first page start with the WebView's context, so later loads only call
			// show again.
			if(progressDialog == null){
				String message = resources.getString(jp.gartador.copro.R.string.dialog_load_message);
				progressDialog = new ProgressDialog(view.getContext());
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			};
			progressDialog.show();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When authUrl is set, a request for the fixed authorize address is redirected to
			// authUrl instead.
			if(authUrl != null && url.equals("https://twitter.com/oauth/authorize")){
				url = authUrl;
			}
			view.loadUrl(url);
			// Returning true tells the WebView the host handled the URL; it is then loaded in this
			// same view, so links never leave it.
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			progressDialog.hide();
			// ページ内の最初の code 要素の内容を alert で通知させる
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}
	}

	private class JsAlertChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			webView.setVisibility(View.INVISIBLE);
			// A null or empty message still hides the web view but shows nothing.
			if(message != null && message.length() != 0)
				introduceFragment.showMessage(message);
			return true;
		}
	}

	/**
	 * Clicking the button clears the stored dialog and resets both search fragments' flags, so a
	 * new search can start; any loading indicator is hidden as soon as the dialog appears.
	 */
	public void showAlertDialog(String messageTitle, String messageDetail, String buttonCaption){		
		dialog = new AlertDialog.Builder(this)
		.setTitle(messageTitle)
		.setMessage(messageDetail)
		.setPositiveButton(buttonCaption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RootActivityImpl.this.dialog = null;
				if(appSearchOmiseFragment != null){
					appSearchOmiseFragment.searchStarted = false;
				}
				if(appSearchWagamachiFragment != null){
					appSearchWagamachiFragment.searching = false;
				}
			}
		}).show();
		// Set after show: with cancel disabled the button is the only way out, so the reset in
		// onClick always runs.
		dialog.setCancelable(false);
		this.showLoading(false);
	}

	public void showFooterMessage(String messageText,
			NavigationButton button) {
		if(button == null){
			button = new NavigationButton(this);
			button.setNavigation(messageText, NavigationButton.NavigationType.NAVIGATION_FOOTER, false);
		}
		// The footer tab index comes from where the drawer menu places this button among its
		// footer entries.
		int currentItem = drawerMenuView.indexOfFooter(button);
		footerFragment.selectTab(currentItem);
	}
	
	public void moveToTicketDetail(int id) {
		TicketList.Ticket ticket = null;
		// Linear scan that keeps the first ticket whose id matches.
		for(TicketList.Ticket data : ticketList.getTickets()){
			if(data.getTicketsId() == id){
				ticket = data;
				break;
			}
		}
		int ticketId = ticket.getTicketsId();
		Bundle bundle = new Bundle();
		bundle.putInt("TICKET_ID", ticketId);
		onLog("RootActivity", "move_ticket_detail", bundle);
	}
	
	public void openWebFragment(String url){
		Bundle bundle = new Bundle();
		bundle.putString("MOVE_URL", url);
		// A new WebFragment is made on every call; it replaces the container and goes on the back
		// stack, so Back returns to the previous fragment with the reverse slide.
		searchResultFragment = new WebFragment();
		searchResultFragment.setArguments(bundle);
		searchResultFragment.setActivity(this);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(
				jp.gartador.copro.R.anim.fragment_slide_left_enter,
				jp.gartador.copro.R.anim.fragment_slide_left_exit,
				jp.gartador.copro.R.anim.fragment_slide_right_enter,
				jp.gartador.copro.R.anim.fragment_slide_right_exit
		);
		transaction.replace(jp.gartador.copro.R.id.container, searchResultFragment, "fragment_web_omise")
		.addToBackStack("fragment_web_omise")
		.commit();	
	}
	
	// Wraps the values in a JSON object keyed by the user id and sends it
	public void sendJsonRequest(String key, String arrays){
		// For example, user id u1, key ids and arrays 1,2 give {"u1":{"ids" : [1,2]}}; arrays is
		// inserted raw, so it must already be valid JSON array elements.
		String data = "{\""+userInfo.getUserId()+"\":{\""+key+"\" : ["+arrays+"]}}";
		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) { }
		ConfigLoadTask task = new ConfigLoadTask();
		// If parsing failed, json is still null and String.valueOf passes the text "null".
		task.execute(String.valueOf(json), "1");
	}
	
}

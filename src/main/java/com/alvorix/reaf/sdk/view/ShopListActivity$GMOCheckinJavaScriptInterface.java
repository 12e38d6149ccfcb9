/*
 * JavaScript bridge for the shop list WebView. Only moveToAppTop acts: it opens the app's
 * configured top activity from the owning ShopListActivity and reports any failure. The other
 * navigation and Wi-Fi callbacks are overridden as no-ops.
 */
package com.alvorix.reaf.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.alvorix.reaf.sdk.util.AppConfig;
import com.alvorix.reaf.sdk.util.ErrorReporter;

public class ShopListActivity$GMOCheckinJavaScriptInterface extends AbstractGMOCheckinJavascriptInterface {

	final ShopListActivity activity;

	public ShopListActivity$GMOCheckinJavaScriptInterface(
			ShopListActivity activity, Context context) {
		super(context);

		this.activity = activity;
	}

	@Override
	@JavascriptInterface
	public void moveToAppTop() {
		try {
			// The Intent and startActivity use the activity, not the Context passed to the
			// superclass.
			Intent intent = new Intent(activity, AppConfig.getTopActivityClass(activity));
			activity.startActivity(intent);
		} catch (Throwable t) {
			ErrorReporter.reportError(activity, t);
		}
	}

	@Override
	public void moveToCheckinHistory() { /* do nothing */ }

	@Override
	public void moveToConfigOfBluetooth() { /* do nothing */ }

	@Override
	public void moveToConfigOfLocation() { /* do nothing */ }

	@Override
	public void moveToShopList() { /* do nothing */ }

	@Override
	public void wifiReconnect() { /* do nothing */ }

}

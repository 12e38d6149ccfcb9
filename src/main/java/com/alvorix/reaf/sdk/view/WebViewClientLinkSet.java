/*
 * WebViewClient that ShopListActivity.loadWebView installs. It only passes the Context to
 * BaseWebViewClient and adds no behaviour.
 */
package com.alvorix.reaf.sdk.view;

import android.content.Context;

import com.alvorix.reaf.sdk.net.BaseWebViewClient;

/**
 * <p>
 * 店舗一覧ページなどのWebViewで使うWebViewClientです。
 * </p>
 *
 */
public class WebViewClientLinkSet extends BaseWebViewClient {
	public WebViewClientLinkSet(Context context) {
		super(context);
	}
}

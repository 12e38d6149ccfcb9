/*
 * Logs in through GCPLib and, once initialization succeeds, starts the GCI service with the
 * returned app key; a static flag makes later calls return without logging in again.
 */
package jp.gartador.copro.fragment.gmocheckin;

import android.app.Activity;

import com.alvorix.reaf.sdk.gcp.GCPHandler;
import com.alvorix.reaf.sdk.gcp.GCPLib;

/**
 * ログイン後にGCIサービスを一度だけ開始するクラス
 */
public class CheckInServiceStarter {

	/** サービス開始を実行済みかを示すフラグ */
	static boolean serviceStarted = false;

	/** 未開始の場合、ログインを行いGCIサービスを開始する */
	public static void startCheckInService(final Activity activity) {
		if (serviceStarted) {
			return;
		}

		// ログインを実行する
		GCPLib.asyncLogin(activity, new GCPHandler() {
			@Override
			public void onInitCompleted(String appkey) {
				// GCIサービスを開始する
				GCPLib.startService(activity, appkey, true);
				// The flag is set only on success, so after onInitFailed the next call tries the
				// login again.
				serviceStarted = true;
			}

			@Override
			public void onInitFailed() {
			}
		});

	}
}

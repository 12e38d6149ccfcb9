/*
 * Handles the outcome of a beacon check-in POST, holding the beacon ids and request values
 * captured when the request was sent. Each outcome handler clears ReafService.monitoring and
 * releases the service's wake lock. On success it parses the body, stops ranging, saves the
 * check-in data, the beacon log and the shop info, and rebroadcasts the parsed response with
 * action CATCH_BEACON and code "200". With that response goes a BeaconCheckinParams built from the
 * captured values and the response. A 400 reply saves the beacon log and broadcasts code "400"
 * with no other extras, while any other failure only clears the flag and releases the lock.
 */
package com.alvorix.reaf.sdk.ibeacon;

import android.content.Intent;

import com.alvorix.reaf.sdk.gcp.dto.GcpCheckinInfo;
import com.alvorix.reaf.sdk.net.ApiException;
import com.alvorix.reaf.sdk.net.PostCallback;
import com.alvorix.reaf.sdk.util.ErrorReporter;
import com.alvorix.reaf.sdk.util.Prefs;

final class BeaconPostCallback extends PostCallback {

	final ReafService service;
	final String beaconKey;
	final int majorId;
	final int minorId;
	final String pageToken;
	final String gipAddress;
	final String sessionId;
	final String beaconNotifyTime;
	final String userAgent;


	BeaconPostCallback(ReafService service, String beaconKey,
			int majorId, int minorId, String pageToken,
			String gipAddress, String sessionId, String beaconNotifyTime, String userAgent) {
		this.service = service;
		this.beaconKey = beaconKey;
		this.majorId = majorId;
		this.minorId = minorId;
		this.pageToken = pageToken;
		this.gipAddress = gipAddress;
		this.sessionId = sessionId;
		this.beaconNotifyTime = beaconNotifyTime;
		this.userAgent = userAgent;
	}

	@Override
	public final void onPostCompleted(String responseBody) {
		// Marks whether the success path reached the wake lock release, so the catch block
		// releases the lock only when a failure came earlier; the isHeld check there keeps it from
		// releasing a lock that is not held.
		boolean released = false;
		try {
			// 成功時の応答をパースする。
			GcpCheckinInfo beaconResponse = service.parseCheckinResponse(responseBody);
			// A null parse result is turned into an exception so it takes the same catch path as
			// any other failure: report the error, clear the flag, release the lock.
			if (beaconResponse == null) {
				throw new ApiException("beacon API のレスポンスが取得できない。 BeaconResponse null");
			}
			// After a successful check-in, ranging of the region stops until something starts it
			// again, as ScanTimerTask does.
			service.beaconManager.stopRanging(ReafService.reafRegion);
			ReafService.monitoring = false;
			ReafService.saveCheckinData(service, beaconKey, beaconResponse.beacons, beaconResponse.wifis);
			ReafService.saveBeaconLog(service, beaconKey, majorId, minorId);
			released = true;
			service.wakeLock.release();
			BeaconCheckinParams apiParam = new BeaconCheckinParams();
			// ショップ情報を保存する。
			Prefs.putString(service.getApplicationContext(), "shop_name", beaconResponse.shop.shopName);
			Prefs.putString(service.getApplicationContext(), "point", beaconResponse.shop.point);
			// 通常Broadcastとしてレスポンスを投げなおす。
			Intent intent = new Intent();
			intent.putExtra("response_code", "200");
			intent.putExtra("beacon_response", beaconResponse);
			apiParam.setMediumId(pageToken);
			apiParam.setCuid(gipAddress);
			apiParam.setMid(sessionId);
			apiParam.setShopId(beaconResponse.shop.shopID);
			apiParam.setOnetimeToken(beaconResponse.onetimeToken);
			// The beacon id is taken from the response entry that matches the major and minor ids
			// of the detected beacon.
			apiParam.beaconId = beaconResponse.getBeacon(majorId, minorId).getId();
			apiParam.beaconNotifyTime = beaconNotifyTime;
			apiParam.setGip(beaconResponse.gip);
			apiParam.setPip(userAgent);
			intent.putExtra("api_param", apiParam);
			intent.setAction("com.alvorix.reaf.sdk.broadcast.CATCH_BEACON");
			service.sendBroadcast(intent);
		} catch (Throwable e) {
			ErrorReporter.reportError(service, e);
			if (!released) {
				ReafService.monitoring = false;
				if (service.wakeLock.isHeld()) {
					service.wakeLock.release();
				}
			}
		}
	}

	@Override
	public final void onPost400Failed(String responseBody) {
		try {
			// API失敗
			ReafService.monitoring = false;
			ReafService.saveBeaconLog(service, beaconKey, majorId, minorId);
			service.wakeLock.release();
			// Broadcastとしてレスポンスを投げなおす。
			Intent intent = new Intent();
			intent.putExtra("response_code", "400");
			intent.setAction("com.alvorix.reaf.sdk.broadcast.CATCH_BEACON");
			service.sendBroadcast(intent);
		} catch (Throwable e) {
			ErrorReporter.reportError(service, e);
		}
	}

	@Override
	public final void onPostOtherFailed(String responseBody) {
		try {
			// API失敗
			ReafService.monitoring = false;
			service.wakeLock.release();
		} catch (Throwable e) {
			ErrorReporter.reportError(service, e);
		}
	}
}

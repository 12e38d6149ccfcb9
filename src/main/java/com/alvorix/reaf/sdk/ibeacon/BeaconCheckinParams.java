/*
 * Holds beacon check-in parameters and flattens them, together with the fields inherited from
 * BaseParams, into a string map. The "method" entry is always "1" for beacon check-ins.
 */
package com.alvorix.reaf.sdk.ibeacon;

import java.util.HashMap;
import java.util.Map;

import com.alvorix.reaf.sdk.util.BaseParams;

public final class BeaconCheckinParams extends BaseParams {

	/**
	 * Package-private fields, set only from this package. An unset beaconId is written as "0", and
	 * an unset notify time is stored as null.
	 */
	int beaconId;
	String beaconNotifyTime;

	@Override
    public final Map toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("medium_id", getMediumId());
        map.put("cuid", getCuid());
        map.put("mid", getMid());
        map.put("shop_id", this.getShopId());
        // The checkin token is recomputed by buildHash on every toMap call.
        map.put("checkin_token", this.buildHash());
        map.put("onetime_token", this.getOnetimeToken());
        map.put("method", "1"); // beaconの際は"1"
        map.put("beacon_id", String.valueOf(beaconId));
        map.put("beacon_notify_time", beaconNotifyTime);
        map.put("gip", this.getGip());
        map.put("pip", this.getPip());
        map.put("fpid", this.getFpid());
        return map;
    }
}

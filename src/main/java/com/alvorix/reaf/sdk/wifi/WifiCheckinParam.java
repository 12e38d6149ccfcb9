/*
 * The parameters of a Wi-Fi check-in; the shop's beacons and Wi-Fi spots come with them so that
 * they are logged once the check-in is made.
 */
package com.alvorix.reaf.sdk.wifi;

import com.alvorix.reaf.sdk.gcp.dto.Beacon;
import com.alvorix.reaf.sdk.gcp.dto.Wifi;
import com.alvorix.reaf.sdk.util.BaseParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WifiCheckinParam extends BaseParams {

    public List<Beacon> beacons;
    public List<Wifi> wifis;

    @Override
    public Map toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("medium_id", getMediumId());
        map.put("cuid", getCuid());
        map.put("mid", getMid());
        map.put("shop_id", getShopId());
        map.put("checkin_token", buildHash());
        map.put("onetime_token", getOnetimeToken());
        map.put("gip", getGip());
        map.put("pip", getPip());
        map.put("fpid", getFpid());
        return map;
    }
}

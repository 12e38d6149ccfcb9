/*
 * Parses a shop reply into result, error, shop, an optional gip, and beacon and Wi-Fi lists, using
 * the same element layout as the check-in response. Here gip may be absent and is then stored as
 * null. beacons and wifis have no initial value, so they stay null when a required key fails and
 * the single try block stops parsing.
 */
package com.alvorix.reaf.sdk.gcp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GcpShopResponse implements Serializable {

  private String result;
  private Shop shop;
  public List<Beacon> beacons;
  public List<Wifi> wifis;
  private String error;
  private String gip;

  public GcpShopResponse(JSONObject json) {
    try {
      this.result = json.getString("result");
      // A reply whose result is not success must carry an error key; otherwise parsing stops
      // before the shop is read.
      if ("success".equals(this.result)) {
        this.error = null;
      } else {
        this.error = json.getString("error");
      }

      this.shop = new Shop(json.getString("shop_id"), json.getString("shop_name"),
          json.getString("point"));
      this.gip = json.optString("gip", null);

      JSONArray beaconsArray = json.getJSONArray("beacons");
      List<Beacon> beacons = new ArrayList<>();

      for (int i = 0; i < beaconsArray.length(); i++) {
        int id = beaconsArray
                .getJSONObject(i)
                .getInt("id");
        int major = beaconsArray
                .getJSONObject(i)
                .getInt("major");
        int minor = beaconsArray
                .getJSONObject(i)
                .getInt("minor");
        beacons.add(new Beacon(id, major, minor));
      }

      JSONArray wifisArray = json.getJSONArray("wifis");
      List<Wifi> wifis = new ArrayList<>();

      for (int i = 0; i < wifisArray.length(); i++) {
        int id = wifisArray
                .getJSONObject(i)
                .getInt("id");
        int nttId = wifisArray
                .getJSONObject(i)
                .getInt("ntt_id");
        int checkinThreshold = wifisArray
                .getJSONObject(i)
                .getInt("android_checkin_threshold");
        String wifiInstalledLocation;
        try {
          wifiInstalledLocation = wifisArray
                  .getJSONObject(i)
                  .getString("wifi_installed_location");
        } catch (JSONException e) {
          // A missing installation location becomes an empty string, so one entry without it does
          // not abort the parse.
          wifiInstalledLocation = "";
        }
        wifis.add(new Wifi(id, nttId, checkinThreshold, wifiInstalledLocation));
      }

      // Assigned only after both arrays parse, so a failure in either leaves both fields null.
      this.beacons = beacons;
      this.wifis = wifis;
    } catch (JSONException e) {
      // Ignore exception
    }
  }
}

/*
 * Value holder for one check-in: the shop, the gip string, a one-time token, and the beacon and
 * Wi-Fi lists, with a lookup of a beacon by its major and minor numbers.
 */
package com.alvorix.reaf.sdk.gcp.dto;

import java.io.Serializable;
import java.util.List;

public final class GcpCheckinInfo implements Serializable {

  public Shop shop;
  public String gip;
  public String onetimeToken;
  public List<Beacon> beacons;
  public List<Wifi> wifis;

  public GcpCheckinInfo(Shop shop, String gip, String onetimeToken,
          List<Beacon> beacons, List<Wifi> wifis) {
    this.shop = shop;
    this.gip = gip;
    this.onetimeToken = onetimeToken;
    this.beacons = beacons;
    this.wifis = wifis;
  }

  /**
   * Linear scan that returns the first beacon matching both numbers, or null when none does;
   * beacons must not be null.
   */
  public final Beacon getBeacon(int major, int minor) {
    for (Beacon beacon : beacons) {
      if (beacon.getMajor() == major && beacon.getMinor() == minor) {
        return beacon;
      }
    }
    return null;
  }
}

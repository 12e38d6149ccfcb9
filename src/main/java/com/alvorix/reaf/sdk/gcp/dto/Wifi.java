/*
 * Value object for one Wi-Fi entry: id, nttId, check-in threshold and installation location, set
 * once in the constructor and read only through getters.
 */
package com.alvorix.reaf.sdk.gcp.dto;

import java.io.Serializable;

public class Wifi implements Serializable {

  private int id;

  public int getId() {
    return id;
  }

  public int getNttId() {
    return nttId;
  }

  public int getCheckinThreshold() {
    return checkinThreshold;
  }

  public String getWifiInstalledLocation() {
    return wifiInstalledLocation;
  }

  private int nttId;
  private int checkinThreshold;
  /**
   * The response parsers set this to an empty string when the reply has no location.
   */
  private String wifiInstalledLocation;

  public Wifi(int id, int nttId, int checkinThreshold, String wifiInstalledLocation) {
    this.id = id;
    this.nttId = nttId;
    this.checkinThreshold = checkinThreshold;
    this.wifiInstalledLocation = wifiInstalledLocation;
  }
}

/*
 * One beacon of a shop, as the /beacon reply lists it: its id and major/minor numbers.
 */
package com.alvorix.reaf.sdk.gcp.dto;

import java.io.Serializable;

public final class Beacon implements Serializable {

  private final int id;
  private final int major;
  private final int minor;

  public Beacon(int id, int major, int minor) {
    this.id = id;
    this.major = major;
    this.minor = minor;
  }

  public int getId() {
    return id;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }
}

/*
 * Serializable shop value with public id, name and point strings. dailyBudget is always null,
 * because the constructor clears it and nothing here sets it, so toString prints it as null.
 */
package com.alvorix.reaf.sdk.gcp.dto;

import java.io.Serializable;

public final class Shop implements Serializable {

  public String shopID;
  public String shopName;
  public String point;
  private String dailyBudget;

  public Shop(String shopID, String shopName, String point) {
    this.shopID = shopID;
    this.shopName = shopName;
    this.point = point;
    this.dailyBudget = null;
  }

  @Override
  public final String toString() {
    return String.format("shopID:%s, shopName:%s, point:%s, dailyBudget:%s",
        this.shopID, this.shopName, this.point, this.dailyBudget);
  }
}

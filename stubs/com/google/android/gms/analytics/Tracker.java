// Stands in for Google Analytics' Tracker (Play services, not served). Plain stand-in: it keeps the screen
// name and drops every hit (nothing contacts a network).
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    final String trackingId;
    String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}

/*
 * An id of this device for the check-in requests, made once per process.
 */
package com.alvorix.reaf.sdk.net;

import java.util.UUID;

public final class DeviceIds {

    private static String deviceId;

    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }
}

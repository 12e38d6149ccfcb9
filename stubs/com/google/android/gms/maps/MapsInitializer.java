// Stands in for Google Maps' MapsInitializer (Play services, not served). Plain stand-in: there is nothing
// to load, so it always answers 0 (success).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}

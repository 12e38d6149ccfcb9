// Stands in for Google Maps' MapView (Play services, not served). Plain stand-in: an empty grey frame that
// draws no tiles. getMapAsync hands the callback a GoogleMap on the main thread, and a tap on the view is
// passed to the map's click listener as the point under the finger around the camera's target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(229, 227, 223));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && map.clickListener != null) {
            CameraPosition camera = map.getCameraPosition();
            // Web Mercator at this zoom: the world is 256 * 2^zoom dp wide.
            double degreesPerPx = 360.0 / (256.0 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density);
            double dx = event.getX() - getWidth() / 2.0;
            double dy = event.getY() - getHeight() / 2.0;
            double latitude = camera.target.latitude - dy * degreesPerPx * Math.cos(Math.toRadians(camera.target.latitude));
            map.clickListener.onMapClick(new LatLng(latitude, camera.target.longitude + dx * degreesPerPx));
        }
        return true;
    }
}

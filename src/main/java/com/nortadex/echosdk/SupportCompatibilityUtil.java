/*
 * Version-dependent helpers that pick the display-size and image-alpha calls available on the
 * running API level, read once into sdkVersion when the class loads.
 */
package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.view.Display;
import android.widget.ImageView;

/**
 * NewApi lint warnings are suppressed because each newer call sits behind a version check.
 */
@SuppressLint("NewApi")
public class SupportCompatibilityUtil {
    private static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * From API 13 the size comes from getSize into a Point; earlier levels use the older getHeight
     * and getWidth.
     */
    public static int getHeight(Display display) {
        if (sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { // API 13 미만에서는 getSize 미지원
            return display.getHeight();
        } else {
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            return size.y;
        }
    }

    public static int getWidth(Display display) {
        if (sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { // API 13 미만에서는 getSize 미지원
            return display.getWidth();
        } else {
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            return size.x;
        }
    }

    /**
     * From API 16 setImageAlpha is used, otherwise setAlpha(int); both take 0 (transparent) to 255
     * (opaque).
     */
    public static void setAlpha(ImageView view, int alpha) {
        if (sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageAlpha(alpha);
        } else {
            view.setAlpha(alpha);
        }
    }
}

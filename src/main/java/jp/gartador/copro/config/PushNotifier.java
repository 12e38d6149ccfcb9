package jp.gartador.copro.config;

import android.app.Activity;

import jp.gartador.copro.RootActivityImpl;

/**
 * Sends the root activity's analytics events (category, action, label) through
 * RootActivityImpl.trackEvent, and keeps the screen size the activity measured.
 * userToken (footer icon size, dp) and tabTopMargin (footer tab top margin, px) are read by
 * FooterFragment; nothing sets them, so they stay 0.
 */
public class PushNotifier {

    public float userToken;
    public float tabTopMargin;

    private float screenWidth;
    private float screenHeight;

    public void setScreenSize(float width, float height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void sendEvent(Activity activity, String category, String action, String label, long value) {
        if (activity instanceof RootActivityImpl) {
            ((RootActivityImpl) activity).trackEvent(category, action, label);
        }
    }
}

// Stands in for the Facebook SDK's ShareDialog (not served). No caller shows it; it only stands made.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

public class ShareDialog {

    public ShareDialog(Fragment fragment) {
    }
}

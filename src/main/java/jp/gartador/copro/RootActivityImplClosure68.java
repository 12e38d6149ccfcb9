/*
 * Shows a short toast with the activity's drawer_stamp_txt string, using duration 0, which is
 * Toast.LENGTH_SHORT.
 */
package jp.gartador.copro;

import android.widget.Toast;

class RootActivityImplClosure68 implements Runnable {
  final RootActivityImpl activity;
  
  RootActivityImplClosure68(RootActivityImpl activity) {
    this.activity = activity;
  }
  
  public void run() {
    Toast.makeText(this.activity, this.activity.resources.getString(R.string.drawer_stamp_txt), 0).show();
  }
}

/*
 * Shows a short toast with the activity's advertising_initialize string, using duration 0, which
 * is Toast.LENGTH_SHORT.
 */
package jp.gartador.copro;

import android.widget.Toast;

class RootActivityImplClosure65 implements Runnable {
  final RootActivityImpl activity;
  
  RootActivityImplClosure65(RootActivityImpl activity) {
    this.activity = activity;
  }
  
  public void run() {
    Toast.makeText(this.activity, this.activity.resources.getString(R.string.advertising_initialize), 0).show();
  }
}

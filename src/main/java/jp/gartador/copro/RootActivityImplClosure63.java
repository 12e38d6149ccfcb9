/*
 * Shows a short toast with the activity's advertising string, using duration 0, which is
 * Toast.LENGTH_SHORT.
 */
package jp.gartador.copro;

import android.widget.Toast;

class RootActivityImplClosure63 implements Runnable {
  final RootActivityImpl activity;
  
  RootActivityImplClosure63(RootActivityImpl activity) {
    this.activity = activity;
  }
  
  public void run() {
    Toast.makeText(this.activity, this.activity.resources.getString(R.string.advertising), 0).show();
  }
}

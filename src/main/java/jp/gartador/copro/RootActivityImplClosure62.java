/*
 * Shows a short toast made of the activity's time string followed by the given suffix.
 */
package jp.gartador.copro;

import android.widget.Toast;

class RootActivityImplClosure62 implements Runnable {
  final RootActivityImpl activity;
  
  final String suffix;
  
  RootActivityImplClosure62(RootActivityImpl activity, String suffix) {
    this.activity = activity;
    this.suffix = suffix;
  }
  
  public void run() {
    Toast.makeText(this.activity, this.activity.resources.getString(R.string.time) + this.suffix, 0).show();
  }
}

/*
 * Shows a short toast with the activity's number_of_times string, using duration 0, which is
 * Toast.LENGTH_SHORT.
 */
package jp.gartador.copro;

import android.widget.Toast;

class RootActivityImplClosure60 implements Runnable {
  final RootActivityImpl activity;
  
  RootActivityImplClosure60(RootActivityImpl activity) {
    this.activity = activity;
  }
  
  public void run() {
    Toast.makeText(this.activity, this.activity.resources.getString(R.string.number_of_times), 0).show();
  }
}

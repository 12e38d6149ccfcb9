/*
 * Shows a short toast with the activity's day_of_the_week string, using duration 0, which is
 * Toast.LENGTH_SHORT.
 */
package jp.gartador.copro;

import android.widget.Toast;

class RootActivityImplClosure61 implements Runnable {
  final RootActivityImpl activity;
  
  RootActivityImplClosure61(RootActivityImpl activity) {
    this.activity = activity;
  }
  
  public void run() {
    Toast.makeText(this.activity, this.activity.resources.getString(R.string.day_of_the_week), 0).show();
  }
}

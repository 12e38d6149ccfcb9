/*
 * Shows a short toast whose text is the current value of the static BeaconStore.data, read when
 * run executes.
 */
package jp.gartador.copro;

import android.widget.Toast;

import jp.gartador.copro.beacon.BeaconStore;

class RootActivityImplClosure69 implements Runnable {
  final RootActivityImpl activity;
  
  RootActivityImplClosure69(RootActivityImpl activity) {
    this.activity = activity;
  }
  
  public void run() {
    Toast.makeText(this.activity, BeaconStore.data, 0).show();
  }
}

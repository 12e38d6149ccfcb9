/*
 * Forwards each received broadcast's extras to AutoConnectionService, unless the FlagStore
 * singleton's flag is set, in which case the broadcast is ignored.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FletsBroadcast extends BroadcastReceiver {
	private static String logTag = "FletsBroadcast";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.verbose(logTag, "onReceive");
		Bundle bundle = intent.getExtras();
		FlagStore fletsFlagStore = FlagStore.getInstance();
		// While the flag is set, no service start happens.
		if (fletsFlagStore.getFlag()) {
			return;
		} else {
			Intent si = new Intent(context, AutoConnectionService.class);
			si.putExtras(bundle);
			context.startService(si);
		}
	}

}

/*
 * Receives a broadcast and, only when its "reciever" extra equals "reciever", opens
 * RootActivityImpl with the "notification" type and the broadcast's message extra; a missing extra
 * gives null and is ignored.
 */
package jp.gartador.copro.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.copro.RootActivityImpl;

public class AlertStart extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String reciever = intent.getStringExtra("reciever");
		if (reciever != null && reciever.equals("reciever")){
		
			String push_msg = intent.getStringExtra("message");
	        
	        Intent mIntent = new Intent(context, RootActivityImpl.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
			// Activity.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setType("notification");
			mIntent.putExtra("message",push_msg );
			context.startActivity(mIntent);
		
		}
	}
}

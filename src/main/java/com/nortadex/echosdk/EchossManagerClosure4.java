/*
 * Forwards each cell location change to EchossManager.readCellLocation, then on to the default
 * PhoneStateListener handling.
 */
package com.nortadex.echosdk;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class EchossManagerClosure4
	extends PhoneStateListener {
	@Override
	public final void onCellLocationChanged(CellLocation location) {
		EchossManager.readCellLocation(location);
		super.onCellLocationChanged(location);
	}
}

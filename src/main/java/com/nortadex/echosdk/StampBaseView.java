/*
 * Turns an accepted stamp touch into the parameter list sent to the server. The overridden
 * onStampAccepted hook merges the parent's collected touch data with device, location and
 * cell-network values from EchossManager, then adds any extra pairs set through setAppendData. It
 * encrypts the list and hands the result to onStamp, which subclasses override to make the actual
 * request. init must have stored the context before a stamp arrives, because the location lookup
 * goes through it.
 */
package com.nortadex.echosdk;

import android.content.Context;
import android.location.LocationManager;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StampBaseView extends EchossLayout {

    private Context context;
    /**
     * Extra pairs appended after all built-in parameters; null until setAppendData is called, and
     * the same list is reused for every later stamp until replaced.
     */
    private ArrayList<NameValuePair> appendData = null;

    public StampBaseView(Context context) {
        super(context);
        init(context);
    }

    public StampBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StampBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // 스탬핑 될때 수행되야 하는 서버 통신
    public void onStamp(ArrayList<NameValuePair> params) {
        // override
    }

    // 스탬핑 시 기본적으로 붙는 파라미터 이외 파라미터 더하여 서버 통신
    @Override
    protected final void onStampAccepted() {
        // A fresh list is filled each time, so the touch data can be cleared at the end without
        // changing what was already passed to onStamp.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(_touchFormData);
        params.add(new BasicNameValuePair("equipNo",
                EchossManager.obtainInstance(getContext()).getDeviceId()));
        params.add(new BasicNameValuePair("svcCd", EchossManager.serviceCode));
        params.add(new BasicNameValuePair("equipTyp", "SA"));
        // Coordinates default to zero, so with both GPS and network providers disabled the server
        // receives "0.0" for curLati and curLongti.
        double latitude = 0;
        double longitude = 0;
        LocationManager locMan = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) || locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            latitude = EchossManager.obtainInstance(getContext()).getLatitude();
            longitude = EchossManager.obtainInstance(getContext()).getLongitude();
        }

        params.add(new BasicNameValuePair("curLati", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("curLongti",
                String.valueOf(longitude)));
        params.add(new BasicNameValuePair("netTyp",
                EchossManager.networkType));
        params.add(new BasicNameValuePair("mcc",
                EchossManager.mobileCountryCode));
        params.add(new BasicNameValuePair("mnc",
                EchossManager.mobileNetworkCode));
        params.add(new BasicNameValuePair("lac",
                EchossManager.locationAreaCode));
        params.add(new BasicNameValuePair("cellId", EchossManager.cellId));
        params.add(new BasicNameValuePair("basestationId",
                EchossManager.baseStationId));
        params.add(new BasicNameValuePair("cdmaLati",
                EchossManager.baseStationLatitude));
        params.add(new BasicNameValuePair("cdmaLongti",
                EchossManager.baseStationLongitude));
        params.add(new BasicNameValuePair("equipTyp", "SA"));
        params.add(new BasicNameValuePair("cl", touchSequence));

        if (appendData != null) {
            params.addAll(appendData);
        }
        // onStamp receives the encrypted form returned by encryptParams, not the plain list built
        // above.
        onStamp(EchossManager.obtainInstance(getContext())
                .encryptParams(params));

        // Emptying the parent's touch data means the next accepted stamp starts from only its own
        // touches.
        if (_touchFormData != null && !_touchFormData.isEmpty()) {
            _touchFormData.clear();
        }
    }

    public void setAppendData(ArrayList<NameValuePair> appendData) {
        this.appendData = appendData;
    }

    /**
     * In the layout editor preview the context is not stored and stays null.
     */
    public void init(Context context) {
        if (isInEditMode()) {
            return;
        }
        this.context = context;
    }
}

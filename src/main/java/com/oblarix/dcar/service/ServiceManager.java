/*
 * Single shared helper that starts and stops CommuniateAlarmService. startService packs the
 * caller's settings into a UdpDeviceMsg and adds the caller's package name. The service checks
 * that name and saves the settings before it polls.
 */
package com.oblarix.dcar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.oblarix.dcar.util.Constants;

public class ServiceManager{
	public static final String TAG = "ServiceManager";
	private static ServiceManager serviceManager;
	
	private BroadcastReceiver mReceiver;

	/**
	 * Created on the first call and reused after that.
	 */
	public static ServiceManager getInstance(){
		if (serviceManager == null) {
			serviceManager = new ServiceManager();
		}
		return serviceManager;
	}
	
	public void startService(Context context, String productype,String userid, int merchant_id, int udpfreq, String platform,int rId,String notifyTitle,int soundtype,int ctimes,int allow) {
		
		if (Constants.DEBUG) Log.e(TAG, "startService");
		Intent intent = new Intent(context, CommuniateAlarmService.class);
		// deviceId is null and followTime is 0 here; the service fills deviceId from the telephony
		// service and raises followTime to its minimum.
		UdpDeviceMsg device = new UdpDeviceMsg(productype,userid,merchant_id,null,udpfreq,0,platform,rId,notifyTitle,soundtype,ctimes,allow);
		Bundle bundle = new Bundle();
		if (Constants.DEBUG) Log.e(TAG, "sendBroadcast device.productype:" + device.productype);
		if (Constants.DEBUG) Log.e(TAG, "sendBroadcast device.userid:" + device.userid);
		if (Constants.DEBUG) Log.e(TAG, "sendBroadcast device.pushkey:" + device.merchant_id);
		if (Constants.DEBUG) Log.e(TAG, "sendBroadcast device.platform:" + device.platform);
		if (Constants.DEBUG) Log.e(TAG, "sendBroadcast context.getPackageName():" + context.getPackageName());

		bundle.putSerializable("DCAR_DATA",  device);
		// The service compares this to its own package and ignores a start intent that does not
		// match.
		bundle.putString("DCAR_DATA_APP", context.getPackageName());
		intent.putExtras(bundle);

		context.startService(intent);
	}
	
	public void stopService(Context context) {
		// A null context is only logged; nothing is stopped.
		if (context == null) {
			Log.d(TAG, "ServiceManager context is null");
		} else {
			Intent intent = new Intent(context, CommuniateAlarmService.class);
			context.stopService(intent);
		}
	}
}

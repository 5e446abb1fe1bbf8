/*
 * Starts ConnectionService on a connectivity broadcast, but only after the user has registered and
 * only while NetworkUtil reports a Wi-Fi or mobile connection.
 */
package com.bradero.linkedinChat.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = NetworkUtil.getConnectivityStatus(context);
		
		if(!AppPreferences.isUserRegistered(context)) return;  // return if user is not yet registered
		// Any other status, such as no connection, does nothing; calling startService while the
		// service already runs sends it another start rather than creating a second instance.
		if (status == NetworkUtil.TYPE_WIFI || status == NetworkUtil.TYPE_MOBILE) {
    	    Intent service = new Intent(context,
    	            ConnectionService.class);
    	    context.startService(service);
    	} 

	}

}

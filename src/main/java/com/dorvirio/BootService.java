/*
 * Broadcast receiver that starts BackgroundGeofencingService for every broadcast delivered to it,
 * whatever its action.
 */
package com.dorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootService extends BroadcastReceiver {
	public BootService() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentService = new Intent(context, BackgroundGeofencingService.class);

		context.startService(intentService);
	}
}

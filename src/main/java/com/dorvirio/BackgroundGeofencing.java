/*
 * Cordova plugin that lets the web layer start and stop BackgroundGeofencingService and store the
 * texts its notifications show. initialize builds the service intent and the notification manager,
 * and execute and onResume rely on both. Starting needs both location permissions. When one is
 * missing they are requested, and onRequestPermissionResult then either starts the service or
 * reports an error through the callback kept by execute.
 */
package com.dorvirio;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BackgroundGeofencing extends CordovaPlugin {

	private Intent serviceIntent;

	/**
	 * Set only by the start action, which is the only path that requests permissions, and read
	 * when the permission result arrives.
	 */
	private CallbackContext callbackContext;
	String[] permissions = {
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.ACCESS_FINE_LOCATION,
	};


	NotificationManager notificationManager;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if (action.equals("startBackgroundGeoFencing")) {
			this.callbackContext = callbackContext;
			LocationManager locationManager = (LocationManager) cordova
					.getActivity().getSystemService(
							Context.LOCATION_SERVICE);
			// With both permissions granted the service starts now; otherwise the request uses
			// code 0 and starting waits for onRequestPermissionResult.
			if(hasPermisssion())
				cordova.getActivity().startService(serviceIntent);
			else
				PermissionHelper.requestPermissions(this, 0, permissions);

		} else if (action.equals("stopBackgroundGeoFencing")) {
			cordova.getActivity().stopService(serviceIntent);
		} else if (action.equals("setNotificationTitleAndText")) {
			String title = args.getString(0);
			String txtLeaving = args.getString(1);
			String txtEntering = args.getString(2);

			// The file and key names must match exactly those read by HomeZoneLocationListener;
			// fewer than three arguments make getString throw JSONException.
			SharedPreferences sp = cordova.getActivity().getSharedPreferences(
					"Notifcation", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("notifcationTitle", title);
			editor.putString("notificationMessageLeaving", txtLeaving);
			editor.putString("notificationMessageEntering", txtEntering);
			editor.commit();

		}
		// Every action, including unrecognised ones, returns true.
		return true;
	}

	@Override
	public boolean hasPermisssion() {
		// Stops at the first missing permission, so true means both listed permissions are
		// granted.
		boolean hasPermisssion = false;
		for (String aPermission : permissions) {
			hasPermisssion = PermissionHelper.hasPermission(this, aPermission);
			if (!hasPermisssion) {
				break;
			}
		}
		return hasPermisssion;
	}
	
	  @Override
      public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		    super.initialize(cordova, webView);
          
          serviceIntent = new Intent(cordova.getActivity(),
						  BackgroundGeofencingService.class);
				  notificationManager = (NotificationManager) cordova
							  .getActivity()
							  .getApplicationContext()
							  .getSystemService(Context.NOTIFICATION_SERVICE);
          Log.i("BackgroundGeofencing","Initializing BackgroundGeofencing");
      }

	  @Override
	  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		  // An empty result array contains no denial, so the service still starts.
		  for(int result:grantResults){
			  if(result == PackageManager.PERMISSION_DENIED){
				  LOG.e("BackgroundGeofencing", "Permission Denied!");
				  callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				  return;
			  }
		  }
		  cordova.getActivity().startService(serviceIntent);
	  }

	  @Override
      public void onResume(boolean multitasking) {
		    super.onResume(multitasking);
					// Returning to the app clears every notification it posted, including the
					// geofence notices.
					notificationManager.cancelAll();
      }
}

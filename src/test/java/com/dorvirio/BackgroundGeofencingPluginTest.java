/*
 * Drives the BackgroundGeofencing plug-in through Cordova's execute call, as the JS bridge would,
 * inside a Robolectric activity. One test checks that the notification texts land in the
 * "Notifcation" preferences. The other two check the service start: with the location permissions
 * granted it starts and stops BackgroundGeofencingService, and without them it asks for the
 * permissions first. A denial then ends in an error result and no service start.
 */
package com.dorvirio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.syvalio.roomunitapplication.remeha.MainActivity;

import org.apache.cordova.CordovaAccess;
import org.apache.cordova.CordovaAccess.RecordingCallback;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The BackgroundGeofencing plug-in as the JS bridge reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundGeofencingPluginTest {

    /**
     * The order matters: the permission request test compares the requested array to this one
     * element by element.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * A set-up MainActivity is needed because the plug-in asks for permissions through the
     * activity, and the denial test answers that request on this same activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Each test gets a fresh activity and plug-in, since JUnit makes a new instance of the class
     * for every test.
     */
    private final CordovaPlugin plugin = CordovaAccess.plugin(activity, "BackgroundGeofencing");

    /**
     * The class name of the next service start that Robolectric recorded for the application.
     */
    private String startedService() {
        return shadowOf(application).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void storesTheNotificationTexts() throws Exception {
        // The three arguments go, in order, to the title, the leaving text and the entering text,
        // as the asserts below read them back.
        plugin.execute("setNotificationTitleAndText", new JSONArray().put("Home").put("Left warm").put("Coming home"),
                new RecordingCallback());

        SharedPreferences texts = application.getSharedPreferences("Notifcation", 0);
        assertEquals("Home", texts.getString("notifcationTitle", null));
        assertEquals("Left warm", texts.getString("notificationMessageLeaving", null));
        assertEquals("Coming home", texts.getString("notificationMessageEntering", null));
    }

    @Test
    public void startsAndStopsTheServiceWithThePermissions() throws Exception {
        // With both permissions granted up front, the plug-in can start the service at once
        // without a permission request.
        shadowOf(application).grantPermissions(LOCATION);

        plugin.execute("startBackgroundGeoFencing", new JSONArray(), new RecordingCallback());
        assertEquals(BackgroundGeofencingService.class.getName(), startedService());

        // Stopping is checked by the class of the next stopped service, just as starting was.
        plugin.execute("stopBackgroundGeoFencing", new JSONArray(), new RecordingCallback());
        assertEquals(BackgroundGeofencingService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void asksForThePermissionsAndReportsADenial() throws Exception {
        RecordingCallback callback = new RecordingCallback();

        // No permissions were granted here, so this call must end in a permission request, not a
        // service start.
        plugin.execute("startBackgroundGeoFencing", new JSONArray(), callback);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Both permissions are answered as denied, in the same order as the request.
        activity.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The denial is reported through the callback held since execute, as an error with an
        // empty message.
        assertTrue(callback.has(PluginResult.Status.ERROR, ""));
        // Null shows that no service was started at any point in this test.
        assertEquals(null, shadowOf(application).getNextStartedService());
    }
}

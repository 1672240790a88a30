/*
 * Decides from each location fix whether the user has left or entered a 500 m zone around the home
 * coordinates, and through the service asks the device for room temperatures before notifying.
 * Each fix is compared with the last one stored in preferences, and an outward crossing records
 * the first fix outside. Two flags in "geofencing-location" stop a notice from repeating until the
 * user crosses the other way. Leaving notifies through LeaveHomeNotifier only after enough time
 * and distance away; entering notifies through EnterHomeNotifier when arrival is near and the room
 * is cool. All state lives in SharedPreferences files, so it survives service restarts.
 */
package com.dorvirio;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class HomeZoneLocationListener implements LocationListener {

    private BackgroundGeofencingService service;

    private NotificationHelper notifier;

    HomeZoneLocationListener(BackgroundGeofencingService service) {
        this.service = service;
    }

    /**
     * Seconds of travel allowed before arrival: 40 s per degree below 20, so 17.5 gives 100 s. At
     * 20 or above the limit is 0, and no estimate can fall under it.
     */
    static double computeArrivalTimeThreshold(double zoneTemperature) {
        return Math.max((20 - zoneTemperature) * 40, 0);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i("GeoFencingListener", "ONPROVIDERDISABLED");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("GeoFencingListener", "ONPROVIDERENABLED");
    }

    @Override
    public void onStatusChanged(String provider, int status,
                                      Bundle extras) {
        Log.i("GeoFencingListener", "STATUS CHANGED: " + status);
    }

    private CoordinatePairCallback createLeaveNotifier() {
        return new LeaveHomeNotifier(this);
    }

    /**
     * Returns null instead of failing when the key is absent or holds a non-string value.
     */
    private static String getStringPreference(SharedPreferences preferences, String key) {
        String value = null;

        try {
            value = preferences.getString(key, null);
        } catch (ClassCastException ex) {
            Log.w("GeoFencingListener", String.format("An exception occured while fetching the value for key '%s' from the shared preferences.", key), ex);
        }

        return value;
    }

    /**
     * Only a stored first-outside fix can lead to a request, because shouldNotifyLeaving measures
     * the elapsed time from it.
     */
    private void handleLeftHomeZone(Location homeLocation, RecordedLocation currentLocation) {
        Log.d("GeoFencingListener", "The user has left their home zone.");

        RecordedLocation firstLocation = this.loadRecordedLocation("first-recorded-location-after-leaving-home-zone");

        if (firstLocation == null) {
            Log.d("GeoFencingListener", "There is no first recorded location after leaving home zone, so no notification will be sent.");
        } else {
            if (shouldNotifyLeaving(homeLocation, currentLocation, firstLocation)) {
                Log.d("GeoFencingListener", "Requesting room and set temperature from device.");
                this.service.scheduleRetry(createLeaveNotifier());
            }
        }
    }

    static boolean isWithinHomeZone(Location currentLocation, Location homeLocation) {
        // Only a distance strictly under 500 m counts as inside; exactly 500 m is outside.
        return homeLocation.distanceTo(currentLocation) < 500;
    }

    static boolean isLeavingHomeZone(Location homeLocation, Location previousLocation, Location currentLocation) {
        return isWithinHomeZone(homeLocation, previousLocation) && !isWithinHomeZone(homeLocation, currentLocation);
    }

    /**
     * The current distance from home in metres, multiplied by the minutes since the first fix
     * outside, must exceed 80000; for example, 2000 m after 45 minutes gives 90000. On the
     * crossing fix the first-outside record holds that same fix and timestamp, so zero minutes
     * yields zero and nothing is sent.
     */
    static boolean shouldNotifyLeaving(Location homeLocation, RecordedLocation currentLocation, RecordedLocation previousLocation) {
        final float minutesPassed = (currentLocation.getTimestamp() - previousLocation.getTimestamp()) / 1000f / 60f;
        final float distanceCoveredInMetersPerMinute = currentLocation.getLocation().distanceTo(homeLocation) * minutesPassed;

        return !isWithinHomeZone(homeLocation, currentLocation.getLocation()) && distanceCoveredInMetersPerMinute > 80000f;
    }

    static double estimateArrivalTime(Location currentLocation, RecordedLocation startLocation, RecordedLocation endLocation) {
        // The speed in metres per second between the two recorded fixes is divided into the
        // distance still to go, and zero speed yields Double.MAX_VALUE. Equal timestamps cause a
        // float division by zero, which gives infinity or NaN instead of throwing.
        final float speed = endLocation.getLocation().distanceTo(startLocation.getLocation()) / ((endLocation.getTimestamp() - startLocation.getTimestamp()) / 1000f);

        return speed == 0 ? Double.MAX_VALUE : endLocation.getLocation().distanceTo(currentLocation) / speed;
    }

    private static Double getDoublePreference(SharedPreferences preferences, String key) {
        Double value = null;
        String stringValue = getStringPreference(preferences, key);

        // The literal string "null" is treated like a missing value, and text that does not parse
        // as a number also yields null.
        if (stringValue == null || stringValue.isEmpty() || stringValue.equals("null")) {
            Log.w("GeoFencingListener", String.format("The shared preference value for key '%s' is null or empty.", key));
        } else {
            try {
                value = Double.valueOf(stringValue);
            } catch (NumberFormatException ex) {
                Log.e("GeoFencingListener", String.format("The shared preference value for key '%s' could not be parsed correctly.", key), ex);
            }
        }

        return value;
    }

    /**
     * The texts come from the "Notifcation" file written by the plugin's
     * setNotificationTitleAndText; keys that were never written give null text.
     */
    final void notifyLeavingHome() {
        SharedPreferences notifyPrefs = this.getPreferences("Notifcation");

        getNotifier().showNotification(notifyPrefs.getString("notificationMessageLeaving", null), notifyPrefs.getString("notifcationTitle", null));
    }

    private void handleEnteredHomeZone(Location homeLocation, RecordedLocation currentLocation) {
        Log.d("GeoFencingListener", "The user has entered their home zone.");

        RecordedLocation previousLocation = this.loadRecordedLocation("last-recorded-location");

        // On the first fix ever there is no previous fix to measure speed from, so an entry causes
        // no request.
        if (previousLocation == null) {
            Log.d("GeoFencingListener", "There is no first recorded location after leaving home zone, so no notification will be sent.");
        } else {
            Log.d("GeoFencingListener", "Requesting room and set temperature from device.");
            // EnterHomeNotifier gets the home location as the target, and the previous and current
            // fixes as the start and end of the speed sample.
            this.service.scheduleRetry(createEnterNotifier(homeLocation, previousLocation, currentLocation));
        }

        Log.d("GeoFencingListener", "Removing first recorded location after leaving home zone.");
        // Cleared on every entry, even when no request is sent, so the next departure records a
        // fresh first-outside fix.
        this.clearRecordedLocation("first-recorded-location-after-leaving-home-zone");
    }

    private CoordinatePairCallback createEnterNotifier(Location homeLocation, RecordedLocation previousLocation, final RecordedLocation currentLocation) {
        return new EnterHomeNotifier(this, homeLocation, previousLocation, currentLocation);
    }

    final void notifyEnteringHome() {
        SharedPreferences notifyPrefs = this.getPreferences("Notifcation");

        getNotifier().showNotification(notifyPrefs.getString("notificationMessageEntering", null), notifyPrefs.getString("notifcationTitle", null));
    }

    private static boolean getBooleanPreference(SharedPreferences preferences, String key) {
        return preferences.getBoolean(key, false);
    }

    private Context getContext() {
        return this.service.getApplicationContext();
    }

    private SharedPreferences getPreferences(String key) {
        return this.getContext().getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    private NotificationHelper getNotifier() {
        // The notifier field is never assigned in this class, so a new helper is built on each
        // call.
        return this.notifier == null ? new NotificationHelper(this.getContext()) : this.notifier;
    }

    void clearRecordedLocation(final String prefName) {
        SharedPreferences sp = getPreferences(prefName);
        SharedPreferences.Editor editor = sp.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * Coordinates are stored as raw double bits in longs so no precision is lost;
     * loadRecordedLocation reverses the conversion.
     */
    void saveRecordedLocation(final String prefName, final RecordedLocation gpsCoords) {
        SharedPreferences sp = getPreferences(prefName);
        SharedPreferences.Editor editor = sp.edit();

        editor.putLong("homeCoordinatesLatitude", Double.doubleToRawLongBits(gpsCoords.getLocation().getLatitude()));
        editor.putLong("homeCoordinatesLongitude", Double.doubleToRawLongBits(gpsCoords.getLocation().getLongitude()));
        editor.putLong("timestamp", gpsCoords.getTimestamp());
        editor.commit();
    }

    void setFlag(final String prefName, final String key, boolean flag) {
        SharedPreferences sp = getPreferences(prefName);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(key, flag);
        editor.commit();
    }

    /**
     * Unlike recorded locations, home coordinates are read as decimal strings under the same key
     * names. If either one is missing or cannot be parsed, null is returned and onLocationChanged
     * stops early.
     */
    Location loadHomeLocation(final String prefName) {
        SharedPreferences prefs = getPreferences(prefName);

        Double latitude = getDoublePreference(prefs, "homeCoordinatesLatitude");
        Double longitude = getDoublePreference(prefs, "homeCoordinatesLongitude");

        if (latitude == null || longitude == null) {
            Log.e("GeoFencingListener", "The location could not fetched from the shared preferences.");
            return null;
        }

        Location homeLocation = new Location(LocationManager.NETWORK_PROVIDER);

        homeLocation.setLatitude(latitude);
        homeLocation.setLongitude(longitude);

        return homeLocation;
    }

    RecordedLocation loadRecordedLocation(final String prefName) {
        SharedPreferences prefs = getPreferences(prefName);

        // A default of -1 marks a missing key. As long bits, -1 is a NaN pattern, so no stored
        // real coordinate can collide with it.
        long latitude = prefs.getLong("homeCoordinatesLatitude", -1);
        long longitude = prefs.getLong("homeCoordinatesLongitude", -1);
        long timestamp = prefs.getLong("timestamp", -1);

        if (latitude == -1 || longitude == -1 || timestamp == -1) {
            Log.e("GeoFencingListener", "The recorded location could not fetched from the shared preferences.");
            return null;
        }

        Location location = new Location(LocationManager.NETWORK_PROVIDER);

        location.setLatitude(Double.longBitsToDouble(latitude));
        location.setLongitude(Double.longBitsToDouble(longitude));

        // The stored timestamp is restored as it was saved, not replaced by the current time.
        return RecordedLocation.fromTimestamp(location, timestamp);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            Log.w("GeoFencingListener", "The current location cannot be null, exiting prematurely.");
            return;
        }

        Log.d("GeoFencingListener", String.format("The current location is %s", location.toString()));
        Location homeLocation = this.loadHomeLocation("Home");

        // Returning here also skips saving the fix, so the next fix is compared with an older
        // stored one.
        if (homeLocation == null) {
            Log.w("GeoFencingListener", "The home location is not available, exiting prematurely.");
            return;
        }

        Log.d("GeoFencingListener", String.format("The home location is %s", homeLocation.toString()));
        boolean insideHomeZone = isWithinHomeZone(homeLocation, location);

        if (insideHomeZone) {
            Log.d("GeoFencingListener", "The current location is within the home zone.");

        } else {
            Log.d("GeoFencingListener", "The current location is outside of the home zone.");
        }

        Log.d("GeoFencingListener", "Determining whether user has left or entered their home zone.");

        RecordedLocation previousLocation = this.loadRecordedLocation("last-recorded-location");
        RecordedLocation currentLocation = RecordedLocation.fromCurrentTime(location);
        boolean isLeavingHomeZone;

        // With no stored fix (first run or cleared preferences), no outward crossing can be
        // detected for this fix.
        if (previousLocation == null) {
            Log.d("GeoFencingListener", "There was no last known location yet.");
            isLeavingHomeZone = false;
        } else {
            Log.d("GeoFencingListener", String.format("The last know location is %s", previousLocation.toString()));

            // Home zone radius is 500 meters
            isLeavingHomeZone = isLeavingHomeZone(homeLocation, previousLocation.getLocation(), location);
        }

        if (isLeavingHomeZone) {
            // Saved before handleLeftHomeZone runs, so the crossing fix itself becomes the
            // first-outside record that method reads.
            this.saveRecordedLocation("first-recorded-location-after-leaving-home-zone", currentLocation);
        }

        final boolean isNotifiedLeavingHome = getBooleanPreference(getPreferences("geofencing-location"), "notified-leaving-home");
        final boolean isNotifiedEnteringHome = getBooleanPreference(getPreferences("geofencing-location"), "notified-entering-home");

        // Each branch first clears the opposite flag, so after a notice the next crossing the
        // other way can notify again. While a flag is true, its own branch is skipped.
        if (!insideHomeZone && !isNotifiedLeavingHome) {
            this.setFlag("geofencing-location", "notified-entering-home", false);
            handleLeftHomeZone(homeLocation, currentLocation);
        } else if (insideHomeZone && !isNotifiedEnteringHome) {
            this.setFlag("geofencing-location", "notified-leaving-home", false);
            handleEnteredHomeZone(homeLocation, currentLocation);
        } else {
            Log.d("GeoFencingListener", "The user has neither left nor entered their home zone.");
        }

        Log.d("GeoFencingListener", "Saving the current location for later use.");
        // Saved last, so that handleEnteredHomeZone could still read the previous fix from this
        // same file.
        this.saveRecordedLocation("last-recorded-location", currentLocation);
    }
}

/*
 * Checks the static rules of HomeZoneLocationListener on fixes due north of a fixed home: where
 * the home zone ends, when leaving is worth a notice, and how arrival time is estimated from two
 * timed fixes.
 */
package com.dorvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeZoneLocationListenerTest {

    /**
     * Home is the point with zero offset, at 52.0 N, 5.0 E.
     */
    private static final Location HOME = north(0);

    /**
     * Uses about 111250 m per degree of latitude, the same factor as the service test.
     */
    private static Location north(double meters) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.0 + meters / 111250.0);
        location.setLongitude(5.0);
        return location;
    }

    /**
     * A recorded fix at the given distance, stamped in milliseconds from the given seconds.
     */
    private static RecordedLocation at(double meters, long seconds) {
        return RecordedLocation.fromTimestamp(north(meters), seconds * 1000);
    }

    @Test
    public void theZoneEndsAt500Meters() {
        assertTrue(HomeZoneLocationListener.isWithinHomeZone(HOME, north(490)));
        assertFalse(HomeZoneLocationListener.isWithinHomeZone(HOME, north(510)));
        // Leaving means the previous fix is inside and the current fix is outside; two fixes
        // outside, as in the next line, do not count.
        assertTrue(HomeZoneLocationListener.isLeavingHomeZone(HOME, north(490), north(510)));
        assertFalse(HomeZoneLocationListener.isLeavingHomeZone(HOME, north(510), north(600)));
    }

    @Test
    public void leavingNeedsDistanceTimesMinutesOver80000Outside() {
        // The first recorded fix outside, at time zero.
        RecordedLocation first = at(600, 0);

        // 2000 m after 60 minutes gives 120000, above 80000; the next two cases both give 60000,
        // once from 1000 m and once from 30 minutes.
        assertTrue(HomeZoneLocationListener.shouldNotifyLeaving(HOME, at(2000, 3600), first));
        assertFalse(HomeZoneLocationListener.shouldNotifyLeaving(HOME, at(1000, 3600), first));
        assertFalse(HomeZoneLocationListener.shouldNotifyLeaving(HOME, at(2000, 1800), first));
        // 400 m is back inside the zone, so no notice is due however long has passed.
        assertFalse(HomeZoneLocationListener.shouldNotifyLeaving(HOME, at(400, 36000), first));
    }

    @Test
    public void arrivalIsEstimatedFromTheLastSpeed() {
        // 600 m in 120 s is 5 m/s, so the last 1000 m take 200 s
        assertEquals(200, HomeZoneLocationListener.estimateArrivalTime(HOME, at(1600, 0), at(1000, 120)), 1);
        // With no change in distance there is no approach speed, so the estimate is
        // Double.MAX_VALUE.
        assertEquals(Double.MAX_VALUE, HomeZoneLocationListener.estimateArrivalTime(HOME, at(1000, 0), at(1000, 120)), 0);
        // A cooler room gets a longer threshold: 80 at 18 degrees, 0 at 21.
        assertEquals(80, HomeZoneLocationListener.computeArrivalTimeThreshold(18), 1e-9);
        assertEquals(0, HomeZoneLocationListener.computeArrivalTimeThreshold(21), 1e-9);
    }
}

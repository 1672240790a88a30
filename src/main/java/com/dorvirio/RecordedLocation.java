/*
 * Immutable pairing of a location with a millisecond wall-clock timestamp, the unit the listener's
 * speed and elapsed-minute arithmetic expects. fromCurrentTime stamps a fresh fix with
 * System.currentTimeMillis, and fromTimestamp rebuilds a fix read back from preferences.
 */
package com.dorvirio;

import android.location.Location;

public class RecordedLocation {

    private final Location location;
    private final long timestamp;

    private RecordedLocation(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }

    public static RecordedLocation fromCurrentTime(Location location) {
        return new RecordedLocation(location, System.currentTimeMillis());
    }

    public static RecordedLocation fromTimestamp(Location location, long timestamp) {
        return new RecordedLocation(location, timestamp);
    }

    public Location getLocation() {
        return this.location;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        return String.format("RecordedLocation[location=%s, timestampInMilliSeconds=%s]", this.location.toString(), String.valueOf(this.timestamp));
    }
}

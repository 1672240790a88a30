/*
 * Handles the entering-home case. Once both temperatures arrive, it estimates the seconds needed
 * to reach home from the speed between the previous and current fix, and notifies when that is
 * under a temperature-based limit.
 */
package com.dorvirio;

import android.location.Location;

class EnterHomeNotifier extends CoordinatePairCallback {

        final HomeZoneLocationListener owner;
        final Location location;
        final RecordedLocation startRecord;
        final RecordedLocation endRecord;

        EnterHomeNotifier(HomeZoneLocationListener owner, Location location, RecordedLocation startRecord, RecordedLocation endRecord) {
            this.owner = owner;
            this.location = location;
            this.startRecord = startRecord;
            this.endRecord = endRecord;
        }

        @Override
        public void onTemperaturesChanged(double zoneTemperature, double setpointTemperature) {
            final double estimatedArrivalTimeSeconds = HomeZoneLocationListener.estimateArrivalTime(this.location, startRecord, endRecord);
            final double maximumArrivalTimeSeconds = HomeZoneLocationListener.computeArrivalTimeThreshold(zoneTemperature);
            final boolean isBelowTwentyDegrees = zoneTemperature < 20;

            // Example: fixes 600 m apart over 60 s give 10 m/s, and 300 m to home gives 30 s. A
            // zone at 18 degrees allows (20 - 18) * 40 = 80 s, so the notice shows and its flag
            // blocks repeats.
            if (estimatedArrivalTimeSeconds < maximumArrivalTimeSeconds && isBelowTwentyDegrees) {
                this.owner.notifyEnteringHome();
                this.owner.setFlag("geofencing-location", "notified-entering-home", true);
            }
        }
    }

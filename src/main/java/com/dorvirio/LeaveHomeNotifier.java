/*
 * Handles the leaving-home case. It notifies and sets the leaving flag when the zone temperature
 * is at most 0.5 above the setpoint, so 21 against 20.5 notifies and 22 against 21 does not.
 */
package com.dorvirio;

class LeaveHomeNotifier extends CoordinatePairCallback {

        final HomeZoneLocationListener owner;

        LeaveHomeNotifier(HomeZoneLocationListener owner) {
            this.owner = owner;
        }

        @Override
        public void onTemperaturesChanged(double zoneTemperature, double setpointTemperature) {
            final boolean isHomeOutdated = zoneTemperature - 0.5 <= setpointTemperature;

            if (isHomeOutdated) {
                this.owner.notifyLeavingHome();
                this.owner.setFlag("geofencing-location", "notified-leaving-home", true);
            }
        }
    }

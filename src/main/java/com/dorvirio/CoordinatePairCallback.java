/*
 * Collects a setpoint and a zone temperature that arrive separately, and calls
 * onTemperaturesChanged each time a setter runs while both are non-null, so later updates fire
 * again with the latest pair. Setting either value back to null holds off calls until it is set
 * again.
 */
package com.dorvirio;

abstract class CoordinatePairCallback {

    private Double setpointTemperature;
    private Double zoneTemperature;

    private boolean hasBothTemperatures() {
        return this.setpointTemperature != null && this.zoneTemperature != null;
    }

    private void notifyIfReady() {
        if(hasBothTemperatures()) {
            // The zone temperature is passed first, so subclasses get it as their first argument.
            onTemperaturesChanged(this.zoneTemperature, this.setpointTemperature);
        }
    }

    abstract void onTemperaturesChanged(double zoneTemperature, double setpointTemperature);

    void setSetpointTemperature(Double setpointTemperature) {
        this.setpointTemperature = setpointTemperature;
        notifyIfReady();
    }

    void setZoneTemperature(Double zoneTemperature) {
        this.zoneTemperature = zoneTemperature;
        notifyIfReady();
    }
}

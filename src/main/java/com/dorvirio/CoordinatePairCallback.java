package com.dorvirio;

/**
 * Gathers two values from separate replies and fires once both are set; every later set fires
 * again with the stored other value.
 */
abstract class CoordinatePairCallback {

    private Double latitude;
    private Double longitude;

    private boolean hasBothCoordinates() {
        return this.latitude != null && this.longitude != null;
    }

    private void notifyIfReady() {
        if(hasBothCoordinates()) {
            // The longitude slot is passed first, so subclasses get it as their first argument.
            onCoordinatesChanged(this.longitude, this.latitude);
        }
    }

    abstract void onCoordinatesChanged(double longitude, double latitude);

    void setLatitude(Double latitude) {
        this.latitude = latitude;
        notifyIfReady();
    }

    void setLongitude(Double longitude) {
        this.longitude = longitude;
        notifyIfReady();
    }
}

package com.syvalio.canip.message;

/**
 * Marker interface for CanIp messages.
 */
public interface CanIpMarker extends Message {
}

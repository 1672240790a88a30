package com.syvalio.canip.message;

/**
 * Adds no members; implemented by CanIpPeriodicRequest, whose type byte is 10.
 */
public interface CanIpPeriodicMessage extends CanIpExtendedMessage {
}

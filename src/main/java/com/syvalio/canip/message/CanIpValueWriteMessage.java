package com.syvalio.canip.message;

/**
 * Adds no members; implemented by CanIpValueWriteRequest, whose type byte is 13.
 */
public interface CanIpValueWriteMessage extends CanIpExtendedMessage {
}

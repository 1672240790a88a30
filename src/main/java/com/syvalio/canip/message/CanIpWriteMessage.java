/*
 * Marker interface with no methods, extending CanIpMessage.
 */
package com.syvalio.canip.message;

public interface CanIpWriteMessage extends CanIpMessage {
}

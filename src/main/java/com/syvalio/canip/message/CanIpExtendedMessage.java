/*
 * Marker interface with no methods that groups the extended CanIp message kinds.
 */
package com.syvalio.canip.message;

public interface CanIpExtendedMessage extends CanIpMessage {
}

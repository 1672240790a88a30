/*
 * Marker interface with no methods, extending the extended message group.
 */
package com.syvalio.canip.message;

public interface CanIpValueMessage extends CanIpExtendedMessage {
}

/*
 * Marker interface with no methods, extending the extended message group.
 */
package com.syvalio.canip.message;

public interface CanIpExtendedResponse extends CanIpExtendedMessage {
}

/*
 * Marker interface for extended confirmations; it adds no members to CanIpMessage.
 */
package com.syvalio.canip.message;

public interface ExtendedConfirmMessage extends CanIpMessage {}

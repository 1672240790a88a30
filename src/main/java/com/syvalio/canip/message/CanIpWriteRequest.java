/*
 * Payload message with type code 1. It throws when parsing leaves a null payload or an
 * EmptyPayload, as happens for a message of exactly 7 bytes.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.EmptyPayload;

public class CanIpWriteRequest extends CanIpPayloadMessage implements ConfirmMessage {

	public CanIpWriteRequest(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);

		if (getPayload() == null || getPayload() instanceof EmptyPayload) {
			throw new IllegalArgumentException("CanIpMessage read confirmed is too short, write messages should at least have a 1 byte payload");
		}
	}

	@Override
	public byte getType() {
		return 1;
	}
}

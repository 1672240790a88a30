/*
 * Payload message with type code 3. It rejects any parse that ends with a null payload or an
 * EmptyPayload, which includes a message of exactly 7 bytes.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.EmptyPayload;

public class CanIpWriteAck extends CanIpPayloadMessage implements CanIpWriteMessage {

	public CanIpWriteAck(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);

		if (getPayload() == null || getPayload() instanceof EmptyPayload) {
			throw new IllegalArgumentException("CanIpMessage write is too short, write messages should at least have a 1 byte payload");
		}
	}

	@Override
	public byte getType() {
		return 3;
	}
}

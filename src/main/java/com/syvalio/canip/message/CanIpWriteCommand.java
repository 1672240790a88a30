/*
 * Payload message with type code 4 that can be built from fields or parsed from bytes. Both
 * constructors check after the base constructor runs and throw IllegalArgumentException for a null
 * payload or an EmptyPayload, so a 7 byte message is rejected, and so is a command built from
 * fields without a payload.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;

public class CanIpWriteCommand extends CanIpPayloadMessage implements CanIpWriteWithPayload {

	public CanIpWriteCommand(final byte flags, final short messageId, final byte channel, final BasePayload payload) {
		super(flags, messageId, channel, payload);

		if (getPayload() == null || getPayload() instanceof EmptyPayload) {
			throw new IllegalArgumentException("CanIpMessage write cannot be instantiated with a null payload");
		}
	}

	public CanIpWriteCommand(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);

		if (getPayload() == null || getPayload() instanceof EmptyPayload) {
			throw new IllegalArgumentException("CanIpMessage write is too short, write messages should at least have a 1 byte payload");
		}
	}

	@Override
	public byte getType() {
		return 4;
	}
}

/*
 * Payload message with type code 0. When built from fields it carries an EmptyPayload; when parsed
 * from bytes its payload comes from the factory.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.EmptyPayload;

public class CanIpInitMessage extends CanIpPayloadMessage implements WriteAckMessage {

	public CanIpInitMessage(final byte flags, final short messageId, final byte channel) {
		super(flags, messageId, channel, new EmptyPayload());
	}

	public CanIpInitMessage(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);
	}

	@Override
	public byte getType() {
		return 0;
	}
}

/*
 * Payload message with type code 6; it inherits everything else from the 7 byte base.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class CanIpStatusReply extends CanIpPayloadMessage implements CanIpStatusMessage {

	public CanIpStatusReply(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);
	}

	@Override
	public byte getType() {
		return 6;
	}
}

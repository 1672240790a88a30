/*
 * Payload message with type code 2; it inherits everything else from the 7 byte base.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class CanIpReadReply extends CanIpPayloadMessage implements ExtendedConfirmMessage {

	public CanIpReadReply(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);
	}

	@Override
	public byte getType() {
		return 2;
	}
}

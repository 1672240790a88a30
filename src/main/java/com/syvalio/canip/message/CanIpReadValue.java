/*
 * Payload message with type code 5; it inherits everything else from the 7 byte base.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class CanIpReadValue extends CanIpPayloadMessage implements CanIpReadRequest {

	public CanIpReadValue(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);
	}

	@Override
	public byte getType() {
		return 5;
	}
}

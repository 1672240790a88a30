/*
 * Extended header message with type code 15; only the type differs, and the 8 byte header handling
 * is inherited.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class CanIpExtendedRequest extends CanIpExtendedHeader implements CanIpExtendedReplyMessage {

	public CanIpExtendedRequest(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);
	}

	@Override
	public byte getType() {
		return 15;
	}
}

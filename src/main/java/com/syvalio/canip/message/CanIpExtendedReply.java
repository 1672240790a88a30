/*
 * Extended header message with type code 16; it inherits parsing, length and encoding, including
 * the byte at index 7.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class CanIpExtendedReply extends CanIpExtendedHeader implements CanIpExtendedResponse {

	public CanIpExtendedReply(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);
	}

	@Override
	public byte getType() {
		return 16;
	}
}

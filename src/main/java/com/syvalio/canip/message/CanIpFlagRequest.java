/*
 * Payload message with type code 12 and an extra byte at index 7. It handles that byte the same
 * way as the extended header: the overridden header size of 8 makes the base constructor cut the
 * payload from byte 8 and makes the base toBytes write it there.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class CanIpFlagRequest extends CanIpPayloadMessage implements CanIpFlagMessage {

	private final byte extra;

	public CanIpFlagRequest(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);

		if (bytes.length < 8) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 8");
		}

		this.extra = bytes[7];
	}

	@Override
	public byte[] toBytes() {
		final byte[] result = new byte[getLength()];
		final byte[] superBytes = super.toBytes();

		for (int i = 0; i < superBytes.length; i++) {
			result[i] = superBytes[i];
		}

		// Written after the copy, because the base encoding leaves index 7 zero.
		result[7] = getExtra();

		return result;
	}

	@Override
	public int getLength() {
		return getPayload() != null ? 8 + getPayload().getLength() : 8;
	}

	@Override
	public int getHeaderSize() {
		return 8;
	}

	@Override
	public byte getType() {
		return 12;
	}

	public byte getExtra() {
		return extra;
	}
}

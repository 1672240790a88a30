/*
 * Reads and writes a payload message with type code 14 and one extra header byte at index 7. The
 * base class uses the overridden header size of 8, so the payload starts at byte 8 and this class
 * adds only the extra byte.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;

public class CanIpExtendedHeader extends CanIpPayloadMessage implements CanIpExtendedStatus {

	private final byte extra;

	public CanIpExtendedHeader(final byte[] bytes, final PayloadFactory payloadFactory) {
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

		// The base encoding leaves index 7 zero, because its payload begins at index 8.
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
		return 14;
	}

	public byte getExtra() {
		return extra;
	}
}

/*
 * Parses and writes a message with an 8 byte header: byte 4 a subtype from getSubType, byte 5 an
 * unsigned sequence, bytes 6 and 7 a big-endian timestamp, then a payload. The constructor reads
 * any bytes past 8 as a ShortDeviceInfoPayload. toBytes sizes and fills the array from getPayload,
 * so a subclass that overrides getPayload and getSubType, as CanIpShortMessage does, changes the
 * encoding without touching toBytes.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import com.syvalio.canip.payload.ShortDeviceInfoPayload;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CanIpMediumMessage extends BaseCanIpMessage {

	private final int sequence;
	private final short timestamp;

	private final BasePayload payload;

	public CanIpMediumMessage(final byte[] bytes) {
		super(bytes);

		if (bytes.length < 8) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 8");
		}

		// Masked to stay unsigned, so 0xFF reads as 255 rather than -1.
		this.sequence = (int) bytes[5] & 0xFF;
		// ByteBuffer reads big-endian by default, so bytes 0x01 0x02 give 258.
		this.timestamp = ByteBuffer.wrap(bytes).getShort(6);

		if (bytes.length > 8) {
			this.payload = new ShortDeviceInfoPayload(Arrays.copyOfRange(bytes, 8, bytes.length));
		} else {
			this.payload = new EmptyPayload();
		}
	}

	@Override
	public byte[] toBytes() {
		final byte[] result = new byte[getPayload() != null ? 8 + getPayload().getLength() : 8];
		final byte[] super_ = super.toBytes();

		for (int i = 0; i < super_.length; i++) {
			result[i] = super_[i];
		}

		result[4] = getSubType();
		result[5] = (byte) getSequence();

		// Timestamp consumes bytes 6, 7
		final byte[] timestampBytes = ByteBuffer.wrap(new byte[2]).putShort(getTimestamp()).array();
		result[6] = timestampBytes[0];
		result[7] = timestampBytes[1];

		if (getPayload() != null) {
			final byte[] payloadBytes = getPayload().toBytes();
			for (int i = 0; i < payloadBytes.length; i++) {
				result[i + 8] = payloadBytes[i];
			}
		}
		return result;
	}

	public byte getSubType() {
		return 0;
	}

	public BasePayload getPayload() {
		return payload;
	}

	public int getSequence() {
		return sequence;
	}

	public short getTimestamp() {
		return timestamp;
	}
}

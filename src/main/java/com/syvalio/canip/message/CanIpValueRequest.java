/*
 * Parses and writes a type 11 message with a 10 byte header: byte 7 a flag, bytes 8 and 9 a
 * big-endian value, then a body from byte 10 built by the factory from the message id and channel.
 * Since getHeaderSize returns 10, the base toBytes already writes the body at byte 10, and toBytes
 * here adds only the flag and the value.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;
import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import java.util.Arrays;

public class CanIpValueRequest extends CanIpPayloadMessage implements CanIpValueMessage {

	private final short value;
	private final byte flag;
	private final BasePayload body;

	public CanIpValueRequest(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);

		if (bytes.length < 10) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 10");
		}

		this.value = ByteCodec.readShort(bytes, 8, ByteOrder.BIG_ENDIAN);
		this.flag = bytes[7];

		if (bytes.length > 10) {
			final byte[] payloadBytes = Arrays.copyOfRange(bytes, 10, bytes.length);
			// The base constructor has already passed these same bytes to the factory; getPayload
			// returns this second result.
			this.body = payloadFactory.create(getMessageId(), getChannel(), payloadBytes);
		} else {
			this.body = new EmptyPayload();
		}
	}

	@Override
	public byte[] toBytes() {
		final byte[] result = new byte[getLength()];
		final byte[] superBytes = super.toBytes();

		for (int i = 0; i < superBytes.length; i++) {
			result[i] = superBytes[i];
		}

		ByteCodec.writeShort(getValue(), result, 8, ByteOrder.BIG_ENDIAN);
		result[7] = getFlag();

		return result;
	}

	@Override
	public int getLength() {
		return getPayload() != null ? 10 + getPayload().getLength() : 10;
	}

	@Override
	public int getHeaderSize() {
		return 10;
	}

	@Override
	public BasePayload getPayload() {
		return body;
	}

	@Override
	public byte getType() {
		return 11;
	}

	public short getValue() {
		return value;
	}

	public byte getFlag() {
		return flag;
	}
}

/*
 * Parses and writes a type 13 message with a 10 byte header: bytes 7 and 8 a big-endian value,
 * byte 9 a flag, then a body from byte 10 built by the factory from the message id and channel.
 * Because getHeaderSize returns 10, the base toBytes writes the body at byte 10, and toBytes here
 * fills only bytes 7 to 9.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;
import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import java.util.Arrays;

public class CanIpValueWriteRequest extends CanIpPayloadMessage implements CanIpValueWriteMessage {

	private final short value;
	private final byte flag;
	private final BasePayload body;

	public CanIpValueWriteRequest(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);

		if (bytes.length < 10) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 10");
		}

		// The value and flag sit in reverse order compared with CanIpValueRequest: the value at 7
		// and 8, the flag at 9.
		this.value = ByteCodec.readShort(bytes, 7, ByteOrder.BIG_ENDIAN);
		this.flag = bytes[9];

		if (bytes.length > 10) {
			final byte[] payloadBytes = Arrays.copyOfRange(bytes, 10, bytes.length);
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

		// Written after the copy, because the base encoding leaves bytes 7 to 9 zero.
		ByteCodec.writeShort(getValue(), result, 7, ByteOrder.BIG_ENDIAN);
		result[9] = getFlag();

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
		return 13;
	}

	public short getValue() {
		return value;
	}

	public byte getFlag() {
		return flag;
	}
}

/*
 * Base for messages with a 7 byte header: bytes 0 and 1 from CanIpHeader, byte 2 the type from
 * getType, byte 3 flags, bytes 4 and 5 a big-endian message id and byte 6 a channel. The payload
 * follows from getHeaderSize onward. Subclasses widen the header by overriding getHeaderSize and
 * getLength, then write their own bytes over the array returned here.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class CanIpPayloadMessage extends CanIpHeader implements CanIpMessage {

	public static final byte[] MESSAGE_TYPES = {0, 1, 2, 3};

	private final byte flags;
	private final short messageId;
	private final byte channel;
	private final BasePayload payload;

	public CanIpPayloadMessage(final byte flags, final short messageId, final byte channel, final BasePayload payload) {
		super((byte) 0, (byte) 0);

		this.flags = flags;
		this.messageId = messageId;
		this.channel = channel;
		this.payload = payload;
	}

	public CanIpPayloadMessage(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes);

		if (bytes.length < 7) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 7");
		}

		this.flags = bytes[3];
		this.messageId = ByteBuffer.wrap(bytes).getShort(4);
		this.channel = bytes[6];

		// getHeaderSize is called before any subclass fields are set, so a subclass value of 8 or
		// 10 moves the point where the payload is cut; an override must return a constant.
		if (bytes.length > getHeaderSize()) {
			final byte[] payloadBytes = Arrays.copyOfRange(bytes, getHeaderSize(), bytes.length);
			this.payload = payloadFactory.create(getMessageId(), getChannel(), payloadBytes);
		} else {
			// A message with no bytes past the header gets an EmptyPayload rather than null.
			this.payload = new EmptyPayload();
		}
	}

	@Override
	public byte[] toBytes() {
		final byte[] result = new byte[getLength()];
		final byte[] header = super.toBytes();

		for (int i = 0; i < header.length; i++) {
			result[i] = header[i];
		}

		// Type is the third byte of the array
		result[2] = getType();

		result[3] = getFlags();

		// MessageId consumes bytes 4, 5
		final byte[] messageIdBytes = ByteBuffer.wrap(new byte[2]).putShort(getMessageId()).array();
		result[4] = messageIdBytes[0];
		result[5] = messageIdBytes[1];

		// Channel is byte 6
		result[6] = getChannel();

		// Payload is byte 7+
		if (getPayload() != null) {
			final byte[] payloadBytes = getPayload().toBytes();
			for (int i = 0; i < payloadBytes.length; i++) {
				result[getHeaderSize() + i] = payloadBytes[i];
			}
		}

		return result;
	}

	public int getLength() {
		return getPayload() != null ? 7 + getPayload().getLength() : 7;
	}

	public int getHeaderSize() {
		return 7;
	}

	public byte getFlags() {
		return flags;
	}

	public short getMessageId() {
		return messageId;
	}

	public byte getChannel() {
		return channel;
	}

	public BasePayload getPayload() {
		return payload;
	}
}

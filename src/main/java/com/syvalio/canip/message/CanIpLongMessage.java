package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Layout: byte 4 type, 5 unsigned sequence, 6 channel, 7-8 big-endian data id, 9 sub index,
 * payload from byte 10.
 */
public abstract class CanIpLongMessage extends BaseCanIpMessage implements CanIpMessage {

	public static final byte[] MESSAGE_TYPES = {0, 1, 2, 3};

	private final int sequence;
	private final byte channel;
	private final short dataId;
	private final byte subIndex;

	private final BasePayload payload;

	public CanIpLongMessage(final int sequence, final byte channel, final short dataId, final byte subIndex,
							final BasePayload payload) {
		// Locally built messages carry zero in the two leading bytes.
		super((byte) 0, (byte) 0);

		this.sequence = sequence;
		this.channel = channel;
		this.dataId = dataId;
		this.subIndex = subIndex;
		this.payload = payload;
	}

	public CanIpLongMessage(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes);

		if (bytes.length < 10) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 10");
		}

		// The mask keeps the sequence in the range 0-255.
		this.sequence = (int) bytes[5] & 0xFF;
		this.channel = bytes[6];
		this.dataId = ByteBuffer.wrap(bytes).getShort(7);
		this.subIndex = bytes[9];
		// Must run last, because parsePayload reads the data id and sub index, which have to be
		// set first.
		this.payload = parsePayload(bytes, payloadFactory);
	}

	/**
	 * Overridable; the factory receives the data id and sub index as its first two arguments.
	 */
	protected BasePayload parsePayload(final byte[] bytes, final PayloadFactory payloadFactory) {
		final BasePayload payload;
		// Calls getHeaderSize(), so a subclass override moves where the payload starts.
		if (bytes.length > getHeaderSize()) {
			final byte[] payloadBytes = Arrays.copyOfRange(bytes, getHeaderSize(), bytes.length);
			payload = payloadFactory.create(getDataId(), getSubIndex(), payloadBytes);
		} else {
			payload = new EmptyPayload();
		}

		return payload;
	}

	@Override
	public byte[] toBytes() {
		final byte[] result = new byte[getLength()];
		final byte[] super_ = super.toBytes();

		for (int i = 0; i < super_.length; i++) {
			result[i] = super_[i];
		}

		result[4] = getType();
		// Sequence values above 255 lose their high bits here.
		result[5] = (byte) getSequence();
		result[6] = getChannel();

		// Data id consumes bytes 7, 8
		final byte[] dataIdBytes = ByteBuffer.wrap(new byte[2]).putShort(getDataId()).array();
		result[7] = dataIdBytes[0];
		result[8] = dataIdBytes[1];

		// Sub index is byte 9
		result[9] = getSubIndex();

		// Payload is byte 10+
		if (getPayload() != null) {
			final byte[] payloadBytes = getPayload().toBytes();
			for (int i = 0; i < payloadBytes.length; i++) {
				result[getHeaderSize() + i] = payloadBytes[i];
			}
		}

		return result;
	}

	public int getLength() {
		return getPayload() != null ? 10 + getPayload().getLength() : 10;
	}

	public int getHeaderSize() {
		return 10;
	}

	public int getSequence() {
		return sequence;
	}

	public byte getChannel() {
		return channel;
	}

	public short getDataId() {
		return dataId;
	}

	public byte getSubIndex() {
		return subIndex;
	}

	public BasePayload getPayload() {
		return payload;
	}
}

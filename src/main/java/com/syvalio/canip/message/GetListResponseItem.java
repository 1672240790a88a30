/*
 * Base class for entries inside a list response. The constructor reads an 8-byte header (type
 * code, node, object ID, sub-index, one byte not read, then a 16-bit payload length) and hands
 * payload decoding to the subclass. toBytes and getLength rebuild the same layout, with the
 * payload after the header and byte 5 left as zero. Equality and hashing compare the serialized
 * bytes, so subclasses differ only through their type code in byte 0.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class GetListResponseItem implements FrameSource {
	private final byte nodeId;
	private final short objectId;
	private final byte subIndex;
	private final BasePayload payload;

	public GetListResponseItem(byte[] data, PayloadFactory itemFactory) {
		if (data.length < 8)
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 8");

		// These fields must be assigned before parsePayload runs, because
		// GetListResponseConfirmedItem's override reads getObjectId and getSubIndex.
		this.nodeId = data[1];
		this.objectId = ByteBuffer.wrap(data).getShort(2);
		this.subIndex = data[4];
		this.payload = parsePayload(data, itemFactory);
	}

	protected abstract BasePayload parsePayload(byte[] data, PayloadFactory itemFactory);

	@Override
	public byte[] toBytes() {
		byte[] result = new byte[getLength()];

		result[0] = getTypeCode();
		result[1] = getNodeId();

		byte[] objectData = ByteBuffer.wrap(new byte[2]).putShort(getObjectId()).array();
		result[2] = objectData[0];
		result[3] = objectData[1];

		result[4] = getSubIndex();

		if (getPayload() != null) {
			// The length field comes from the payload's getLength, not from the parsed input
			// bytes, and is truncated to 16 bits.
			byte[] length = ByteBuffer.wrap(new byte[2]).putShort((short) getPayload().getLength()).array();
			result[6] = length[0];
			result[7] = length[1];

			byte[] payloadData = getPayload().toBytes();
			for (int i = 0; i < payloadData.length; i++) {
				result[getHeaderLength() + i] = payloadData[i];
            }
		} else {
			result[6] = 0x00;
			result[7] = 0x00;
		}

		return result;
	}

	public abstract byte getTypeCode();

	@Override
	public int getLength() {
		return (getPayload() != null ? getPayload().getLength() + 8 : 8);
	}

	public int getHeaderLength() {
		return 8;
	}

	public byte getNodeId() {
		return this.nodeId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GetListResponseItem))
			return false;

		return Arrays.equals(((GetListResponseItem) obj).toBytes(), toBytes());
	}

	public short getObjectId() {
		return this.objectId;
	}

	public byte getSubIndex() {
		return this.subIndex;
	}

	public BasePayload getPayload() {
		return this.payload;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public String toString() {
		return "GetListResponseItem [nodeId=" + this.nodeId + ", objectId=" + Integer.toHexString(this.objectId)
				+ ", subIndex=" + this.subIndex + "]";
	}
}

/*
 * Holds one five-byte request entry naming a node, an object ID and a sub-index, and rebuilds the
 * same layout on output: byte 0 type code, byte 1 node, bytes 2–3 object ID big-endian, byte 4
 * sub-index. Equality and hashing compare the serialized bytes.
 */
package com.syvalio.canip.message;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class GetListRequestItem implements Frame {
	private final byte nodeId;
	private final short objectId;
	private final byte subIndex;

	/**
	 * Byte 0 of the input is not stored; toBytes always writes 0x00 there, so a round trip
	 * normalises it. Bytes past index 4 are ignored.
	 */
	public GetListRequestItem(byte[] data) {
		if (data.length < 5)
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 5");

		this.nodeId = data[1];
		this.objectId = ByteBuffer.wrap(data).getShort(2);
		this.subIndex = data[4];
	}

	@Override
	public byte[] toBytes() {
		byte[] result = new byte[getLength()];

		result[0] = getTypeCode();
		result[1] = getNodeId();
		byte[] objectData = ByteBuffer.wrap(new byte[2]).putShort(getObjectId()).array();
		result[2] = objectData[0];
		result[3] = objectData[1];
		result[4] = getSubIndex();
		return result;
	}

	public byte getTypeCode() {
		return 0x00;
	}

	@Override
	public int getLength() {
		return 5;
	}

	public byte getNodeId() {
		return nodeId;
	}

	public short getObjectId() {
		return objectId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GetListRequestItem))
			return false;

		return Arrays.equals(((GetListRequestItem) obj).toBytes(), toBytes());
	}

	public byte getSubIndex() {
		return subIndex;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public String toString() {
		return "GetListRequestItem [nodeId=" + nodeId + ", objectId=" + Integer.toHexString(objectId) + ", subIndex="
				+ subIndex + "]";
	}
}

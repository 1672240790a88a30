/*
 * Holds the two leading bytes shared by the messages in this package and encodes them as a two
 * byte array. Equality and hash codes both come from toBytes, so subclasses that extend toBytes
 * compare by their full encoding.
 */
package com.syvalio.canip.message;

import java.util.Arrays;

public class CanIpHeader implements Message {

	private final byte first;
	private final byte second;

	public CanIpHeader(final byte first, final byte second) {
		this.first = first;
		this.second = second;
	}

	public CanIpHeader(final byte[] bytes) {
		if (bytes.length < 2) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 2");
		}

		this.first = bytes[0];
		this.second = bytes[1];
	}

	@Override
	public byte[] toBytes() {
		return new byte[]{getFirst(), getSecond()};
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof Message)) {
			return false;
		}

		// Any Message with the same encoded bytes counts as equal, whatever its class.
		return Arrays.equals(((Message) other).toBytes(), toBytes());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	public byte getFirst() {
		return first;
	}

	public byte getSecond() {
		return second;
	}
}

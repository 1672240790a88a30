package com.syvalio.canip.protocol.codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes the numbers, strings and byte arrays of CAN-IP payloads. Numbers honour the
 * given order; strings and byte arrays are copied in their own order, so the order may be null.
 * Strings end at the first zero byte; a "to" index is exclusive, and writes return the index after
 * the last byte written.
 */
public final class ByteCodec {

	private ByteCodec() {
	}

	private static long readNumber(byte[] b, int offset, int size, ByteOrder order) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			int index = order == ByteOrder.BIG_ENDIAN ? offset + i : offset + size - 1 - i;
			value = (value << 8) | (b[index] & 0xFF);
		}
		return value;
	}

	private static void writeNumber(long value, byte[] b, int offset, int size, ByteOrder order) {
		for (int i = 0; i < size; i++) {
			int index = order == ByteOrder.BIG_ENDIAN ? offset + size - 1 - i : offset + i;
			b[index] = (byte) (value >> (8 * i));
		}
	}

	public static byte readByte(byte[] b, int offset) {
		return b[offset];
	}

	public static int readUnsignedByte(byte[] b, int offset) {
		return b[offset] & 0xFF;
	}

	public static short readShort(byte[] b, int offset, ByteOrder order) {
		return (short) readNumber(b, offset, 2, order);
	}

	public static short readInt16(byte[] b, int offset, ByteOrder order) {
		return readShort(b, offset, order);
	}

	public static int readUInt16(byte[] b, int offset, ByteOrder order) {
		return (int) readNumber(b, offset, 2, order);
	}

	public static int readInt(byte[] b, int offset, ByteOrder order) {
		return (int) readNumber(b, offset, 4, order);
	}

	public static long readUInt32(byte[] b, int offset, ByteOrder order) {
		return readNumber(b, offset, 4, order);
	}

	/**
	 * Little-endian, as writeUInt48 writes it.
	 */
	public static long readUInt48(byte[] b, int offset) {
		return readNumber(b, offset, 6, ByteOrder.LITTLE_ENDIAN);
	}

	public static long readLong(byte[] b, int offset, ByteOrder order) {
		return readNumber(b, offset, 8, order);
	}

	public static void writeShort(short value, byte[] b, int offset, ByteOrder order) {
		writeNumber(value, b, offset, 2, order);
	}

	public static void writeInt16(short value, byte[] b, int offset, ByteOrder order) {
		writeShort(value, b, offset, order);
	}

	public static void writeInt(int value, byte[] b, int offset, ByteOrder order) {
		writeNumber(value, b, offset, 4, order);
	}

	public static void writeInt32(int value, byte[] b, int offset, ByteOrder order) {
		writeInt(value, b, offset, order);
	}

	public static void writeUInt48(long value, byte[] b, int offset, ByteOrder order) {
		writeNumber(value, b, offset, 6, order);
	}

	public static void writeLong(long value, byte[] b, int offset, ByteOrder order) {
		writeNumber(value, b, offset, 8, order);
	}

	/**
	 * The bytes from "from" up to "to", exclusive.
	 */
	public static byte[] readBytes(byte[] b, int from, int to, ByteOrder order) {
		return Arrays.copyOfRange(b, from, to);
	}

	public static byte[] copyBytes(byte[] b, int from, int to, ByteOrder order) {
		return Arrays.copyOfRange(b, from, to);
	}

	/**
	 * Copies count bytes of the source into the buffer at offset.
	 */
	public static void copyBytes(byte[] source, byte[] b, int offset, int count, ByteOrder order) {
		System.arraycopy(source, 0, b, offset, count);
	}

	public static int writeBytes(byte[] source, byte[] b, int offset, ByteOrder order) {
		System.arraycopy(source, 0, b, offset, source.length);
		return offset + source.length;
	}

	/**
	 * The index of the first zero byte at or after "from", or the length when there is none.
	 */
	public static int findNullTerminator(byte[] b, int from) {
		int index = from;
		while (index < b.length && b[index] != 0) {
			index++;
		}
		return index;
	}

	public static int findStringEnd(byte[] b, int from) {
		return findNullTerminator(b, from);
	}

	/**
	 * The number of bytes before the first zero byte at or after offset.
	 */
	public static int readLength(byte[] b, int offset) {
		return findNullTerminator(b, offset) - offset;
	}

	public static int stringLength(byte[] b, int offset) {
		return readLength(b, offset);
	}

	public static String readString(byte[] b, int from, int to, ByteOrder order) {
		return new String(b, from, to - from, StandardCharsets.UTF_8);
	}

	/**
	 * A null string encodes to no bytes.
	 */
	public static byte[] encodeString(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	public static int writeString(String s, byte[] b, int offset, ByteOrder order) {
		return writeBytes(encodeString(s), b, offset, order);
	}

	/**
	 * Writes at most max bytes of the string.
	 */
	public static int writeString(String s, byte[] b, int offset, int max, ByteOrder order) {
		byte[] bytes = encodeString(s);
		int count = Math.min(bytes.length, max);
		copyBytes(bytes, b, offset, count, order);
		return offset + count;
	}

	public static int writeBoundedString(String s, byte[] b, int offset, int max, ByteOrder order) {
		return writeString(s, b, offset, max, order);
	}

	/**
	 * Fills the whole field of the given length: the string, cut at that length, then zeros.
	 */
	public static void writePaddedString(String s, byte[] b, int offset, int length, ByteOrder order) {
		int end = writeString(s, b, offset, length, order);
		Arrays.fill(b, end, offset + length, (byte) 0);
	}
}

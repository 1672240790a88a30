package com.syvalio.canip.protocol.codec;

/**
 * Byte order of the numbers that ByteCodec reads and writes.
 */
public enum ByteOrder {
	LITTLE_ENDIAN, BIG_ENDIAN
}

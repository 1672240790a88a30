package com.syvalio.canip.library.core.protocol;

/**
 * CAN-IP protocol versions; the number goes out in byte 5 of every message built.
 */
public enum ProtocolVersion {
	VERSION_20(20);

	private final int number;

	ProtocolVersion(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}

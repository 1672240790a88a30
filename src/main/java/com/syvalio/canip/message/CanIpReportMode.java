/*
 * Maps report-mode codes 0 and 1 to PERIODIC and CHANGE. fromCode returns null for any other byte
 * instead of throwing, so callers must handle null.
 */
package com.syvalio.canip.message;

public enum CanIpReportMode {

	PERIODIC((byte) 0), CHANGE((byte) 1);

	private final byte code;

	CanIpReportMode(final byte code) {
		this.code = code;
	}

	public static CanIpReportMode fromCode(final byte code) {
		final CanIpReportMode reportMode;
		if (code == PERIODIC.getCode()) {
			reportMode = PERIODIC;
		} else if (code == CHANGE.getCode()) {
			reportMode = CHANGE;
		} else {
			reportMode = null;
		}
		return reportMode;
	}

	public byte getCode() {
		return code;
	}
}

/*
 * Parses and writes a type 10 request whose layout depends on the report mode in byte 7. After the
 * mode comes a big-endian threshold in bytes 8 and 9. PERIODIC then holds a start at 10 to 13, an
 * end at 14 to 17 and a trigger at 18, 19 bytes in all; CHANGE holds only a trigger at 10, for 11
 * bytes. getLength and toBytes choose the same branch from the stored mode.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.protocol.codec.ByteCodec;
import com.syvalio.canip.protocol.codec.ByteOrder;
import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;

public class CanIpPeriodicRequest extends CanIpPayloadMessage implements CanIpPeriodicMessage {

	private final CanIpReportMode reportMode;
	private final short threshold;
	private final int periodStart;
	private final int periodEnd;
	private final byte trigger;

	public CanIpPeriodicRequest(final byte[] bytes, final PayloadFactory payloadFactory) {
		super(bytes, payloadFactory);

		// Eleven bytes cover the mode, the threshold and the CHANGE trigger; PERIODIC is checked
		// against 19 below.
		if (bytes.length < 11) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 11");
		}

		// fromCode returns null for any code other than 0 and 1.
		this.reportMode = CanIpReportMode.fromCode(bytes[7]);
		this.threshold = ByteCodec.readShort(bytes, 8, ByteOrder.BIG_ENDIAN);

		if (CanIpReportMode.PERIODIC.equals(reportMode)) {
			if (bytes.length < 19) {
				throw new IllegalArgumentException("CanIpMessage is too short, expected length: 19");
			}
			this.periodStart = ByteCodec.readInt(bytes, 10, ByteOrder.BIG_ENDIAN);
			this.periodEnd = ByteCodec.readInt(bytes, 14, ByteOrder.BIG_ENDIAN);
			this.trigger = bytes[18];
		} else if (CanIpReportMode.CHANGE.equals(reportMode)) {
			this.periodStart = 0;
			this.periodEnd = 0;
			this.trigger = bytes[10];
		} else {
			this.periodStart = -1;
			this.periodEnd = -1;
			this.trigger = -1;
		}
	}

	@Override
	public byte[] toBytes() {
		final byte[] result = new byte[getLength()];
		final byte[] superBytes = super.toBytes();

		for (int i = 0; i < superBytes.length; i++) {
			result[i] = superBytes[i];
		}

		result[7] = getReportMode().getCode();
		ByteCodec.writeShort(getThreshold(), result, 8, ByteOrder.BIG_ENDIAN);

		if (getReportMode().equals(CanIpReportMode.PERIODIC)) {
			ByteCodec.writeInt(getPeriodStart(), result, 10, ByteOrder.BIG_ENDIAN);
			ByteCodec.writeInt(getPeriodEnd(), result, 14, ByteOrder.BIG_ENDIAN);
			result[18] = getTrigger();
		} else {
			// Any mode other than PERIODIC writes its trigger at index 10.
			result[10] = getTrigger();
		}

		return result;
	}

	@Override
	public int getLength() {
		int length = 0;
		if (getReportMode().equals(CanIpReportMode.PERIODIC)) {
			length = 19;
		} else if (getReportMode().equals(CanIpReportMode.CHANGE)) {
			length = 11;
		}

		return getPayload() != null ? length + getPayload().getLength() : length;
	}

	@Override
	public BasePayload getPayload() {
		return new EmptyPayload();
	}

	@Override
	public byte getType() {
		return 10;
	}

	public CanIpReportMode getReportMode() {
		return reportMode;
	}

	public short getThreshold() {
		return threshold;
	}

	public int getPeriodStart() {
		return periodStart;
	}

	public int getPeriodEnd() {
		return periodEnd;
	}

	public byte getTrigger() {
		return trigger;
	}
}

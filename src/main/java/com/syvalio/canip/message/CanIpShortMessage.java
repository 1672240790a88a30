/*
 * Medium message with subtype 1 whose bytes past index 8 are read as a DeviceInfoPayload3. Because
 * getPayload is overridden, the inherited toBytes sizes and writes from this payload, not from the
 * one the parent constructor builds.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.DeviceInfoPayload3;
import com.syvalio.canip.payload.EmptyPayload;
import java.util.Arrays;

public class CanIpShortMessage extends CanIpMediumMessage {

	private final BasePayload payload2;

	public CanIpShortMessage(final byte[] bytes) {
		super(bytes);

		if (bytes.length > 8) {
			this.payload2 = new DeviceInfoPayload3(Arrays.copyOfRange(bytes, 8, bytes.length));
		} else {
			this.payload2 = new EmptyPayload();
		}
	}

	@Override
	public byte getSubType() {
		return 1;
	}

	@Override
	public BasePayload getPayload() {
		return payload2;
	}
}

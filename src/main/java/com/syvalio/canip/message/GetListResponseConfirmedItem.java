/*
 * Response list entry with function code 1 whose payload must resolve to a real payload type. The
 * base constructor reads the header and then calls the override here to extract and type the
 * payload.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.payload.BasePayload;
import com.syvalio.canip.payload.EmptyPayload;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class GetListResponseConfirmedItem extends GetListResponseItem {
	public GetListResponseConfirmedItem(byte[] data, PayloadFactory itemFactory) {
		super(data, itemFactory);

		if ((getPayload() == null) || ((getPayload() instanceof EmptyPayload)))
			throw new IllegalArgumentException(
					"CanIpMessage get list item confirmed is too short, get list items should at least have a 1 byte payload");
	}

	@Override
	protected BasePayload parsePayload(byte[] data, PayloadFactory itemFactory) {
		ByteBuffer extractor = ByteBuffer.wrap(data);
		int datalength = extractor.getShort(6) & 0xFFFF;

		BasePayload result;
		// Example: a length field of 3 needs at least 11 bytes and takes bytes 8–10, ignoring any
		// trailing bytes of later entries. A shorter array yields EmptyPayload, which the
		// constructor rejects.
		if (data.length >= datalength + 8) {
			byte[] payloadData = Arrays.copyOfRange(data, 8, datalength + 8);
			result = itemFactory.create(getObjectId(), getSubIndex(), payloadData);
		} else {
			result = new EmptyPayload();
		}
		return result;
	}

	@Override
	public byte getTypeCode() {
		return 1;
	}
}

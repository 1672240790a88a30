/*
 * Decodes a list-response message: a 7-byte header whose bytes 5 and 6 hold QoS and the item
 * count, followed by that many entries placed back to back. Each entry is dispatched by its first
 * byte to a confirmed item or a read response. toBytes and getLength rebuild the layout from the
 * parsed items and recompute the count from the list size.
 */
package com.syvalio.canip.message;

import com.syvalio.canip.factory.PayloadFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GetListResponseMessage extends BaseCanIpMessage implements ReadMessageType {
	private final int qos;
	private final List items;
	private static final byte[] PADDING_BYTES = new byte[] { 0x00, 0x01, 0x02, 0x03 };

	public GetListResponseMessage(byte[] data, PayloadFactory itemFactory) {
		super(data);
		if (data.length < 7)
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 7");

		// QoS and the item count are read unsigned.
		this.qos = data[5] & 0xFF;
		int itemCount = data[6] & 0xFF;
		items = new ArrayList();
		// A message of exactly 7 bytes yields an empty list, whatever the count byte says.
		if (data.length > 7) {
			int dataCount = 0;

			for (int i = 0; i < itemCount; i++) {
				int offset = getHeaderLength() + dataCount;
				// Entries are located by adding up their declared lengths; e.g. a first entry
				// whose length field is 4 occupies 12 bytes, so the second starts at offset 7 + 12
				// = 19.
				if (offset > data.length)
					throw new IllegalArgumentException("CanIpMessage has invalid number of items");

				// Each entry receives everything up to the end of the buffer, so its parser also
				// sees the entries that follow and must rely on its own length field.
				byte[] messageData = Arrays.copyOfRange(data, offset, data.length);
				if (messageData.length < 8)
					throw new IllegalArgumentException("CanIpMessage has invalid number of items");

				byte functionCode = messageData[0];

				switch (functionCode) {
				case 0x01:
					this.items.add(new GetListResponseConfirmedItem(messageData, itemFactory));
					break;
				case 0x02:
					this.items.add(new ReadResponseMessage(messageData, itemFactory));
					break;
				default:
					throw new IllegalArgumentException("CanIpMessage item has invalid function: " + functionCode);
				}

				// each item has an 8-byte header whose payload length sits at offset 6
				ByteBuffer extractor = ByteBuffer.wrap(messageData);
				int length = extractor.getShort(6) & 0xFFFF;
				dataCount = dataCount + length + 8;
			}
		}
	}

	@Override
	public byte[] toBytes() {
		byte[] result = new byte[getLength()];
		byte[] baseBytes = super.toBytes();

		for (int i = 0; i < baseBytes.length; i++) {
			result[i] = baseBytes[i];
		}
		result[4] = getTypeCode();
		result[5] = (byte) getQos();
		result[6] = getItemCount();
		
		if (getItems() != null) {
			int dataCount = 0;
			for (Iterator iterator = getItems().iterator(); iterator.hasNext();) {
                Object element = iterator.next();
				FrameSource item = (FrameSource) element;
				
				if (item != null) {
					byte[] itemBytes = item.toBytes();
					for (int i = 0; i < itemBytes.length; i++) {
						result[getHeaderLength() + dataCount + i] = itemBytes[i];
                    }
					dataCount = item.getLength() + dataCount;
				}
			}
		}
		return result;
	}

	/**
	 * Derived from the list size and cast to byte; parsing yields at most 255 entries because the
	 * count is read unsigned.
	 */
	public byte getItemCount() {
		return (byte) this.items.size();
	}

	public byte getTypeCode() {
		return 0x09;
	}

	public int getLength() {
		int result = 0;
		for (Iterator iterator = getItems().iterator(); iterator.hasNext();) {
            Object element = iterator.next();
			FrameSource item = (FrameSource) element;
			
			result = item.getLength() + result;
		}
		// The 7-byte header plus each entry's own length; elements are cast to FrameSource here
		// and in toBytes.
		return 7 + result;
	}

	public int getHeaderLength() {
		return 7;
	}

	public int getQos() {
		return this.qos;
	}

	public List getItems() {
		return this.items;
	}

	@Override
	public String toString() {
		return "GetListResponseMessage [qos=" + this.qos + ", items=" + this.items + "]";
	}
}

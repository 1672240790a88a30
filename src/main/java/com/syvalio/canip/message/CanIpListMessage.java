/*
 * Parses and writes a list message: a 7 byte header whose byte 4 holds type 8, byte 5 an unsigned
 * quality value and byte 6 the item count, followed by items placed back to back. Parsing walks
 * the items in order, and getLength and toBytes add up the item lengths in that same order.
 */
package com.syvalio.canip.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CanIpListMessage extends BaseCanIpMessage implements QualityMessage {

	private static final byte[] PADDING_BYTES = {0, 1, 2, 3};

	/**
	 * Unsigned quality value from byte 5, in the range 0 to 255.
	 */
	private int qos;
	private List items;

	public CanIpListMessage(final byte[] bytes) {
		super(bytes);

		if (bytes.length < 7) {
			throw new IllegalArgumentException("CanIpMessage is too short, expected length: 7");
		}

		this.qos = (int) bytes[5] & 0xFF;

		// Read unsigned, so a count byte of 128 or more still parses its items.
		final int itemCount = bytes[6] & 0xFF;
		items = new ArrayList();

		// While parsing the items, we need to keep track of the current position from which we parse a single item.
		int currentPosition = 0;
		// At exactly 7 bytes no items are parsed, whatever the count byte says, so the list stays
		// empty.
		if (bytes.length > getHeaderSize()) {

			for (int i = 0; i < itemCount; i++) {
				// Each item receives every byte from its start to the end and reports through
				// getLength how many it used; with items of 3 and 5 bytes, the second starts at
				// index 10.
				final byte[] itemBytes = Arrays.copyOfRange(bytes, getHeaderSize() + currentPosition, bytes.length);
				final GetListRequestItem item = new GetListRequestItem(itemBytes);
				items.add(item);

				currentPosition = currentPosition + item.getLength();
			}
		}
	}

	@Override
	public byte[] toBytes() {
		final byte[] result = new byte[getLength()];
		final byte[] super_ = super.toBytes();

		for (int i = 0; i < super_.length; i++) {
			result[i] = super_[i];
		}

		result[4] = getMessageType();
		result[5] = (byte) getQos();
		result[6] = getItemCount();

		if (getItems() != null) {
			int currentPosition = 0;
			for (Object item : getItems()) {
				if (item != null) {
					final byte[] itemBytes = ((Frame) item).toBytes();
					for (int i = 0; i < itemBytes.length; i++) {
						result[getHeaderSize() + currentPosition + i] = itemBytes[i];
					}
					currentPosition = currentPosition + ((Frame) item).getLength();
				}
			}
		}

		return result;
	}

	public byte getItemCount() {
		// Only the low 8 bits of the list size are kept, so 256 items encode as a count of 0.
		return (byte) items.size();
	}

	public byte getMessageType() {
		return 8;
	}

	public int getLength() {
		int length = 0;
		for (Object item : getItems()) {
			length = length + ((Frame) item).getLength();
		}
		// Items follow a fixed 7 byte header
		return length + 7;
	}

	public int getHeaderSize() {
		return 7;
	}

	public int getQos() {
		return qos;
	}

	public List getItems() {
		return items;
	}

	@Override
	public String toString() {
		return "GetListRequestMessage [qos=" + qos + ", items=" + items + "]";
	}
}

/*
 * Turns raw message bytes into a Message object by reading a few header bytes and choosing the
 * matching message class. parse is the entry point and picks parseBasicMessage or
 * parseExtendedMessage by the first byte. Every constructor receives the whole array, not a slice.
 * Most also receive the payload factory so they can build typed payloads. Unrecognised byte
 * combinations come back as null, while an array too short for the header bytes being read throws
 * ArrayIndexOutOfBoundsException.
 */
package com.syvalio.canip.factory.impl;

import com.syvalio.canip.factory.MessageFactory;
import com.syvalio.canip.factory.PayloadFactory;
import com.syvalio.canip.message.AckMessage;
import com.syvalio.canip.message.CanIpExtendedHeader;
import com.syvalio.canip.message.CanIpExtendedReply;
import com.syvalio.canip.message.CanIpExtendedRequest;
import com.syvalio.canip.message.CanIpFlagRequest;
import com.syvalio.canip.message.CanIpInitMessage;
import com.syvalio.canip.message.CanIpLongMessage;
import com.syvalio.canip.message.CanIpListMessage;
import com.syvalio.canip.message.CanIpMediumMessage;
import com.syvalio.canip.message.CanIpPayloadMessage;
import com.syvalio.canip.message.CanIpPeriodicRequest;
import com.syvalio.canip.message.CanIpReadReply;
import com.syvalio.canip.message.CanIpReadValue;
import com.syvalio.canip.message.CanIpShortMessage;
import com.syvalio.canip.message.CanIpStatusReply;
import com.syvalio.canip.message.CanIpValueRequest;
import com.syvalio.canip.message.CanIpValueWriteRequest;
import com.syvalio.canip.message.CanIpWriteAck;
import com.syvalio.canip.message.CanIpWriteCommand;
import com.syvalio.canip.message.CanIpWriteRequest;
import com.syvalio.canip.message.DeviceInfoMessage;
import com.syvalio.canip.message.DeviceStatusMessage;
import com.syvalio.canip.message.ExtendedMessage;
import com.syvalio.canip.message.ExtendedReadMessage;
import com.syvalio.canip.message.ExtendedStatusMessage;
import com.syvalio.canip.message.ExtendedWriteMessage;
import com.syvalio.canip.message.GetListResponseMessage;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.message.NackMessage;
import com.syvalio.canip.message.QualityOfServiceMessage;
import com.syvalio.canip.message.ReadConfirmMessage;
import com.syvalio.canip.message.ReadMessage;
import com.syvalio.canip.message.ResetMessage;
import com.syvalio.canip.message.SubscriptionMessage;
import com.syvalio.canip.message.TrendingMessage;
import com.syvalio.canip.message.VersionMessage;
import com.syvalio.canip.message.WriteConfirmMessage;
import com.syvalio.canip.message.WriteConfirmedMessage;
import com.syvalio.canip.message.WriteMessage;
import com.syvalio.roomunitapplication.e2e.ByteArrayUtils;

public class DefaultMessageFactory implements MessageFactory {
	/**
	 * Handed to each payload-carrying message built here; the extender-1 messages,
	 * CanIpListMessage and QualityOfServiceMessage are built without it.
	 */
	private volatile PayloadFactory itemFactory = new DefaultPayloadFactory();

	/**
	 * Basic layout: byte 1 is the extender and byte 2 the type code. Extender 0 is accepted only
	 * when ByteArrayUtils.containsByte finds the message type in CanIpPayloadMessage.MESSAGE_TYPES.
	 * Extender 1 accepts any message type and builds its messages without the payload factory.
	 */
	private Message parseBasicMessage(byte[] data) {
		byte messageType = data[0];
		byte extender = data[1];

		// Both conditions must hold; extender 0 with a message type outside the list skips the
		// extender-1 branch and reaches the final null return.
		if ((extender == 0) && (ByteArrayUtils.containsByte(CanIpPayloadMessage.MESSAGE_TYPES, messageType))) {
			byte typeCode = data[2];
			// Codes 0x07 to 0x09, anything above 0x10 and negative bytes have no case, so they
			// fall out of the switch and return null.
			switch (typeCode) {
			case 0x00:
				return new CanIpInitMessage(data, this.itemFactory);
			case 0x01:
				return new CanIpWriteRequest(data, this.itemFactory);
			case 0x02:
				return new CanIpReadReply(data, this.itemFactory);
			case 0x03:
				return new CanIpWriteAck(data, this.itemFactory);
			case 0x04:
				return new CanIpWriteCommand(data, this.itemFactory);
			case 0x05:
				return new CanIpReadValue(data, this.itemFactory);
			case 0x06:
				return new CanIpStatusReply(data, this.itemFactory);
			case 0x0A:
				return new CanIpPeriodicRequest(data, this.itemFactory);
			case 0x0B:
				return new CanIpValueRequest(data, this.itemFactory);
			case 0x0C:
				return new CanIpFlagRequest(data, this.itemFactory);
			case 0x0D:
				return new CanIpValueWriteRequest(data, this.itemFactory);
			case 0x0E:
				return new CanIpExtendedHeader(data, this.itemFactory);
			case 0x0F:
				return new CanIpExtendedRequest(data, this.itemFactory);
			case 0x10:
				return new CanIpExtendedReply(data, this.itemFactory);
			}
		} else if (extender == 1) {
			byte typeCode = data[2];
			// Only codes 0x00 and 0x01 are known; e.g. {t, 1, 0x01, ...} becomes a ReadMessage for
			// any t except 2, because this branch has no message-type check.
			switch (typeCode) {
			case 0x00:
				return new VersionMessage(data);
			case 0x01:
				return new ReadMessage(data);
			}
		}
		return null;
	}

	/**
	 * Extended layout: byte 0 is the message type, byte 3 the extender and byte 4 the type code.
	 * When called from parse, data[0] is always 2, so the extender-0 branch depends only on
	 * whether 2 appears in CanIpLongMessage.MESSAGE_TYPES.
	 */
	private Message parseExtendedMessage(byte[] data) {
		byte messageType = data[0];
		byte extender = data[3];

		if ((extender == 0) && (ByteArrayUtils.containsByte(CanIpLongMessage.MESSAGE_TYPES, messageType))) {
			byte typeCode = data[4];
			// Codes 0x11 to 0x13 are absent, so 0x14 is the only value above 0x10 that maps to a
			// message; e.g. {2, 0, x, 0, 0x05, ...} yields a NackMessage if the type check passes.
			switch (typeCode) {
			case 0x00:
				return new ResetMessage(data, this.itemFactory);
			case 0x01:
				return new WriteConfirmMessage(data, this.itemFactory);
			case 0x02:
				return new ReadConfirmMessage(data, this.itemFactory);
			case 0x03:
				return new WriteConfirmedMessage(data, this.itemFactory);
			case 0x04:
				return new WriteMessage(data, this.itemFactory);
			case 0x05:
				return new NackMessage(data, this.itemFactory);
			case 0x06:
				return new AckMessage(data, this.itemFactory);
			case 0x07:
				return new TrendingMessage(data, this.itemFactory);
			case 0x08:
				return new CanIpListMessage(data);
			case 0x09:
				return new GetListResponseMessage(data, this.itemFactory);
			case 0x0A:
				return new SubscriptionMessage(data, this.itemFactory);
			case 0x0B:
				return new ExtendedReadMessage(data, this.itemFactory);
			case 0x0C:
				return new ExtendedStatusMessage(data, this.itemFactory);
			case 0x0D:
				return new ExtendedWriteMessage(data, this.itemFactory);
			case 0x0E:
				return new ExtendedMessage(data, this.itemFactory);
			case 0x0F:
				return new DeviceInfoMessage(data, this.itemFactory);
			case 0x10:
				return new DeviceStatusMessage(data, this.itemFactory);
			case 0x14:
				return new QualityOfServiceMessage(data);
			}
		}

		else if (extender == 1) {
			byte typeCode = data[4];
			// Example: {2, 0, x, 1, 0x00, ...} becomes a CanIpMediumMessage; unknown codes return
			// null.
			switch (typeCode) {
			case 0x00:
				return new CanIpMediumMessage(data);
			case 0x01:
				return new CanIpShortMessage(data);
			}
		}

		return null;
	}

	@Override
	public Message parse(byte[] data) {
		Message result = null;

		// Byte 0 equal to 2 selects the extended layout; any other value, including negative
		// bytes, uses the basic layout.
		if (data[0] == 2) {
			byte extender = data[1];

			// An extended message must carry 0 in byte 1; any other value gives null without
			// reading bytes 3 and 4.
			if (extender == 0)
				result = parseExtendedMessage(data);
			else
				result = null;
		} else {
			result = parseBasicMessage(data);
		}

		return result;
	}

}

package com.syvalio.canip.library.core.protocol.builder;

import com.syvalio.canip.library.core.protocol.ProtocolVersion;
import com.syvalio.canip.message.Message;
import com.syvalio.canip.message.ResetMessage;
import com.syvalio.canip.message.WriteMessage;
import com.syvalio.canip.payload.BasePayload;

/**
 * Builds the requests sent to a room unit. The data id goes in bytes 7-8 and the sub index in
 * byte 9, where a reply carries them back.
 */
public class MessageBuilder {

	/**
	 * A read request of the given data id.
	 */
	public Message createMessage(ProtocolVersion version, byte channel, short dataId, byte subIndex) {
		return new ResetMessage(version.getNumber(), channel, dataId, subIndex);
	}

	/**
	 * A write of the payload to the given data id.
	 */
	public Message createMessageWithPayload(ProtocolVersion version, byte channel, short dataId, byte subIndex,
			BasePayload payload) {
		return new WriteMessage(version.getNumber(), channel, dataId, subIndex, payload);
	}
}

/*
 * Contract for turning a raw byte array into a Message.
 */
package com.syvalio.canip.factory;

import com.syvalio.canip.message.Message;

public interface MessageFactory {
	Message parse(byte[] data);
}

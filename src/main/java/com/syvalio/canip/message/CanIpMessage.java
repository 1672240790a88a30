package com.syvalio.canip.message;

/**
 * Subclasses return a fixed constant, which toBytes writes into the serialized header.
 */
public interface CanIpMessage extends Message {

	/**
	 * @return The CanIp type of this CanIp message.
	 */
	byte getType();
}

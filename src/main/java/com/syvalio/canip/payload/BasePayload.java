package com.syvalio.canip.payload;

import java.io.Serializable;

/**
 * Subclasses size their toBytes buffer from getLength.
 */
public abstract class BasePayload implements Serializable {

    /**
     * Returns the byte-length of this payload.
     *
     * @return length
     */
    public abstract int getLength();

    /**
     * Creates a byte array representation of this payload.
     *
     * @return byte array
     */
    public abstract byte[] toBytes();
}

/*
 * A concrete 32-bit unsigned payload with no matches method; its toBytes only delegates to the
 * parent.
 */
package com.syvalio.canip.payload;

public class PlainUnsigned32Payload extends Unsigned32Payload {

    public PlainUnsigned32Payload(byte[] payloadData) {
        super(payloadData);
    }

    @Override
    public byte[] toBytes() {
        return super.toBytes();
    }

}

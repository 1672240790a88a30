/*
 * Payload read through Unsigned32Payload; matchesHeader accepts only version word 0x2001 together
 * with slave id 0xa.
 */
package com.syvalio.canip.payload;

public class AckPayload2 extends Unsigned32Payload {

    public AckPayload2(byte[] payload) {
        super(payload);
    }

    public static boolean matchesHeader(short versionInfo, byte slaveId) {
        return 0x2001 == versionInfo && 0xa == slaveId;
    }

}

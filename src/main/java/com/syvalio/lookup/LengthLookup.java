/*
 * Gives a byte length for a short type code.
 */
package com.syvalio.lookup;

public interface LengthLookup {

    public byte lengthOf(short type);

}

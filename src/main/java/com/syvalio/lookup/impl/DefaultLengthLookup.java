/*
 * Answers lengthOf from a fixed, unmodifiable table of type codes to byte lengths built once in a
 * static block, returning 127 for any type not in the table.
 */
package com.syvalio.lookup.impl;

import com.syvalio.lookup.LengthLookup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultLengthLookup implements LengthLookup {

    /**
     * Raw map with Short keys and Byte values; it is wrapped unmodifiable, so entries can only be
     * added inside the static block.
     */
    private static final Map LENGTHS;

    static {
        Map map = new HashMap();

        // Keys are parsed as hexadecimal; a key of 8000 hex or higher would exceed Short range and
        // make Short.valueOf throw, failing class initialisation.
        map.put(Short.valueOf("2020", 16), (byte) 20);
        map.put(Short.valueOf("2021", 16), (byte) 20);
        map.put(Short.valueOf("2022", 16), (byte) 20);
        map.put(Short.valueOf("2023", 16), (byte) 20);
        map.put(Short.valueOf("2024", 16), (byte) 18);
        map.put(Short.valueOf("2025", 16), (byte) 18);
        map.put(Short.valueOf("2323", 16), (byte) 19);
        map.put(Short.valueOf("300C", 16), (byte) 26);
        map.put(Short.valueOf("3030", 16), (byte) 18);
        map.put(Short.valueOf("3031", 16), (byte) 18);
        map.put(Short.valueOf("303F", 16), (byte) 26);
        map.put(Short.valueOf("400A", 16), (byte) 21);
        map.put(Short.valueOf("5033", 16), (byte) 19);
        map.put(Short.valueOf("5044", 16), (byte) 30);
        map.put(Short.valueOf("5045", 16), (byte) 30);
        map.put(Short.valueOf("5046", 16), (byte) 30);
        map.put(Short.valueOf("5087", 16), (byte) 30);
        map.put(Short.valueOf("200E", 16), (byte) 30);
        map.put(Short.valueOf("371B", 16), (byte) 30);
        map.put(Short.valueOf("5826", 16), (byte) 76);

        LENGTHS = Collections.unmodifiableMap(map);
    }

    @Override
    public byte lengthOf(short type) {
        // Scans every key and compares with equals, giving the same result as
        // LENGTHS.get(Short.valueOf(type)).
        for (Iterator iterator = LENGTHS.keySet().iterator(); iterator.hasNext();) {
            Short entry = (Short) iterator.next();

            if (Short.valueOf(type).equals(entry)) {
                return (Byte) LENGTHS.get(entry);
            }
        }

        // unknown types fall back to 127
        return 127;
    }

}

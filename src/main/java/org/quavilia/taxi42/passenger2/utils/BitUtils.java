/*
 * Reads, sets and clears one bit of a long, counting bits from 1 at the least significant end;
 * setBit and clearBit call isBitSet first and return the value unchanged when the bit already
 * matches.
 */
package org.quavilia.taxi42.passenger2.utils;

public class BitUtils {

    public static boolean isBitSet(long source, int bitNumber) {

        boolean ans = false;

        // Shift binds before &, so source 5 (binary 101) with bitNumber 3 gives (5 >> 2) & 1 = 1.
        long val = source >> (bitNumber - 1) & 0x1;

        if (val == 1) {
            ans = true;
        }

        return ans;
    }

    public static long setBit(long source, int bitNumber) {
        long ans = source;

        if (!isBitSet(source, bitNumber)) {
            ans = ans | 0x1L << (bitNumber - 1);
        }

        return ans;
    }

    public static long clearBit(long source, int bitNumber) {
        long ans = source;

        if (isBitSet(source, bitNumber)) {
            ans = ans & ~(0x1L << (bitNumber - 1));
        }

        return ans;
    }
}

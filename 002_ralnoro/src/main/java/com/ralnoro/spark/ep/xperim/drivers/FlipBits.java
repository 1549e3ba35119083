/*
 * Logs the results of three ways of inverting the bits of the byte 2.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import java.util.BitSet;

import org.apache.log4j.Logger;

public class FlipBits
{
    private static final Logger logger = Logger.getLogger(FlipBits.class);

    public static void main(String[] args)
    {
        // establish whether we can flip bits
        byte a = 2;
        byte b = (byte)(((byte)~a) & (byte)0xFF);
        byte c = (byte) ~a;
        logger.info(b + " " + c);
        byte[] toFlip = {2};
        BitSet set = BitSet.valueOf(toFlip);
        // BitSet length() is one past the highest set bit, which is 2 here. Flipping bits 0 and 1
        // turns 2 into 1.
        set.flip(0, set.length());
        byte[] flipped = set.toByteArray();
        for (int i = 0; i < flipped.length; i++)
        {
            logger.info(flipped[i]);
        }
        for (int x = 0; x < toFlip.length; x++)
        {
            int curr = (~toFlip[x]) & 0xFF;
            toFlip[x] = (byte)curr;
            logger.info(toFlip[x]);
        }
    }
}

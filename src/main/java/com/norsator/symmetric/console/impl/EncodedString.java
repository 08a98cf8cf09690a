/*
 * Stores text as an array of longs: the first long seeds java.util.Random, and each further long
 * holds eight UTF-8 bytes xored with the next random long from that seed. toString regenerates the
 * same mask sequence, unpacks each word low byte first and cuts the text at the first zero byte.
 * That cut also drops the zero padding of the last word. encode does the reverse with a fresh seed
 * and builds text from the seed and masked words as hex literals, fixed encoded pieces and an
 * escaped copy of the input. main prints the encoding of each argument.
 */
package com.norsator.symmetric.console.impl;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * A cheap xor encoding for strings, based on longs. The first long is the
 * seed of the random mask. It is *NOT* secure.
 */
public final class EncodedString {
    /**
     * Every Java platform supports UTF-8, which is why both catch blocks rethrow as
     * AssertionError.
     */
    private static final String ENCODING = new String(new char[] {
        'U',
        'T',
        'F',
        '8'
    });

    private final long[] encodedLongs;

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            System.out.println(encode(args[i]));
        }
    }

    public static String encode(String s) {
        // A zero char is rejected because toString truncates at the first zero and would lose the
        // rest of the text.
        if (-1 != s.indexOf((char)0)) {
            throw new IllegalArgumentException(new EncodedString(new long[] {
                2598583114197433456L, -2532951909540716745L, 1850312903926917213L,
                -7324743161950196342L, 3319654553699491298L
            }).toString());
        }

        byte[] bytes;
        try {
            bytes = s.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        // Draws a seed and then resets the generator to it, so the masks come from the sequence
        // toString can regenerate from the seed alone.
        Random random = new Random();
        long seed = random.nextLong();
        random.setSeed(seed);

        StringBuffer buffer = new StringBuffer(new EncodedString(new long[] {
            -6733388613909857970L, -557652741307719956L, 563088487624542180L, 5623833171491374716L,
            -2309350771052518321L, 2627844803624578169L
        }).toString());
        appendHexLong(buffer, seed);

        int length = bytes.length;
        // Produces one masked word per eight bytes. A 10-byte input gives two words, and the
        // second holds bytes 8 and 9 with its top six bytes zero.
        for (int i = 0; i < length; i += 8) {
            long mask = random.nextLong();
            long word = packBytes(bytes, i);
            word ^= mask;
            buffer.append(", ");
            appendHexLong(buffer, word);
        }
        buffer.append(new EncodedString(new long[] {
            4756003162039514438L, -7241174029104351587L, 2576762727660584163L, 2432800632635846553L
        }).toString());

        buffer
                .append(s
                        .replaceAll("\\\\",
                                new EncodedString(new long[] { 7866777055383403009L, -5101749501440392498L }).toString())
                        .replaceAll("\"",
                                new EncodedString(new long[] { -8797265930671803829L, -5738757606858957305L }).toString()));
        buffer.append(new EncodedString(new long[] { -4228881123273879289L, 1823585417647083411L }).toString());

        return buffer.toString();
    }

    private static void appendHexLong(StringBuffer buffer, long value) {
        buffer.append('0');
        buffer.append('x');
        buffer.append(Long.toHexString(value).toUpperCase());
        buffer.append('L');
    }

    /**
     * Packs low byte first: the loop runs from the last byte down, shifting left each time. For
     * example, bytes 0x41, 0x42 at offset 0 give 0x4241. It stops at the array end, leaving the
     * high bytes zero.
     */
    private static long packBytes(byte[] bytes, int offset) {
        int min = Math.min(bytes.length, offset + 8);
        long result = 0;

        for (int i = min; --i >= offset;) {
            result = result << 8;
            result |= (bytes[i] & 0xff);
        }

        return result;
    }

    /**
     * Inverse of packBytes: it writes the low byte first and then shifts right. Sign bits brought
     * in by the arithmetic shift fall outside each byte cast.
     */
    private static void unpackBytes(long value, byte[] bytes, int offset) {
        int min = Math.min(bytes.length, offset + 8);
        for (int i = offset; i < min; ++i) {
            bytes[i] = (byte)value;
            value = value >> 8;
        }
    }

    public EncodedString(long[] encodedLongs) {
        // The clone keeps later changes to the caller's array from altering the stored words.
        this.encodedLongs = encodedLongs.clone();
        this.encodedLongs[0] = encodedLongs[0];
    }

    @Override
    public String toString() {
        int length = encodedLongs.length;
        // Holds eight bytes per word after the seed, so an array containing only the seed decodes
        // to an empty string.
        byte[] bytes = new byte[8 * (length - 1)];

        long seed = encodedLongs[0];
        Random random = new Random(seed);
        for (int i = 1; i < length; ++i) {
            long nextLong = random.nextLong();
            unpackBytes(encodedLongs[i] ^ nextLong, bytes, 8 * (i - 1));
        }

        String s;
        try {
            s = new String(bytes, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        int indexOf = s.indexOf((char)0);
        return -1 == indexOf
                ? s
                : s.substring(0, indexOf);
    }

}

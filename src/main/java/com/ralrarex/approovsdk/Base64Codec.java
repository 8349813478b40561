package com.ralrarex.approovsdk;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class Base64Codec {

    static String encode(final byte[] input) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        // determine the number of padding characters required to pad the input
        int padChars = (3 - (input.length % 3)) % 3;

        // create a buffer padded to an exact multiple of 3 bytes
        byte[] buf = new byte[input.length + padChars];
        System.arraycopy(input, 0, buf, 0, input.length);

        String output = "";

        // process the buffer in 3 byte chunks...
        for (int i = 0; i < buf.length; i += 3) {
            int value = ((buf[i] & 0xFF) << 16) + ((buf[i+1] & 0xFF) << 8) + (buf[i+2] & 0xFF);
            output += alphabet.charAt((value >> 18) & 0x3F);
            output += alphabet.charAt((value >> 12) & 0x3F);
            output += alphabet.charAt((value >> 6) & 0x3F);
            output += alphabet.charAt(value & 0x3F);
        }

        // Swaps the characters produced only by pad bytes for '='; for example, the single byte
        // 0x4D encodes as "TQ==".
        return output.substring(0, output.length()-padChars) + "==".substring(0, padChars);
    }

    static byte[] decode(String input) {
        return decodeWithAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", input);
    }

    private static byte[] decodeWithAlphabet(String alphabet, String input) {
        byte[] buf = input.getBytes();
        int len = buf.length;

        // find the index of the first character not in the alphabet, this is
        // the index of the first padding character
        int index;
        for (index = 0; index < len; index++) {
            // Decoding stops at the first character outside the alphabet, and everything from
            // there on must be '=', or null is returned.
            if (alphabet.indexOf(buf[index]) < 0) {
                break;
            }
        }

        // validate that all subsequent bytes in the string are padding
        // characters
        {
            int i;
            for (i = index; i < len; i++) {
                if (buf[i] != '=') {
                    break;
                }
            }
            if (i != len)
                return null;
        }

        // create a byte buffer to receive the output
        ByteBuffer buffer = ByteBuffer.allocate(len);

        // process each 4 character chunk...
        int j;
        // Stops while 1 to 4 characters remain, so the final group is handled below. For example,
        // 8 characters means one pass, then a 4-character tail.
        for (j = 0; (index - j) > 4; j += 4) {
            int v0 = alphabet.indexOf(buf[j]);
            int v1 = alphabet.indexOf(buf[j + 1]);
            int v2 = alphabet.indexOf(buf[j + 2]);
            int v3 = alphabet.indexOf(buf[j + 3]);

            // output 3 bytes
            buffer.put((byte) ((v0 << 2) | (v1 >> 4)));
            buffer.put((byte) ((v1 << 4) | (v2 >> 2)));
            buffer.put((byte) ((v2 << 6) | v3));
        }

        // process the final, possibly partial, chunk
        if ((index - j) > 1) {
            int v0 = alphabet.indexOf(buf[j]);
            int v1 = alphabet.indexOf(buf[j + 1]);
            buffer.put((byte) ((v0 << 2) | (v1 >> 4)));
        }
        if ((index - j) > 2) {
            int v1 = alphabet.indexOf(buf[j + 1]);
            int v2 = alphabet.indexOf(buf[j + 2]);
            buffer.put((byte) ((v1 << 4) | (v2 >> 2)));
        }
        if ((index - j) > 3) {
            int v2 = alphabet.indexOf(buf[j + 2]);
            int v3 = alphabet.indexOf(buf[j + 3]);
            buffer.put((byte) ((v2 << 6) | v3));
        }

        // get a copy of the output buffer
        int numBytes = buffer.position();
        byte result[] = new byte[numBytes];
        // rewind through Buffer so the call binds to Buffer.rewind()
        ((Buffer) buffer).rewind();
        buffer.get(result);

        return result;
    }

    static byte[] decodeUrlSafe(String input) {
        // Uses '-' and '_' in place of '+' and '/'; the padding rules are the same.
        return decodeWithAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_", input);

    }
}

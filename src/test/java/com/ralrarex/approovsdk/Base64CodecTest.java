/*
 * Checks Base64Codec on the standard alphabet: encode pads one or two leftover bytes with '=',
 * decode also takes input without padding, and any character outside the alphabet makes decode
 * return null, including a misplaced '='. decodeUrlSafe takes '-' and '_' in place of '+' and '/'.
 */
package com.ralrarex.approovsdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.junit.Test;

public class Base64CodecTest {

    @Test
    public void padsOneAndTwoBytesAndDecodesBack() {
        assertEquals("TWFu", Base64Codec.encode("Man".getBytes(UTF_8)));
        assertEquals("TWE=", Base64Codec.encode("Ma".getBytes(UTF_8)));
        assertEquals("TQ==", Base64Codec.encode("M".getBytes(UTF_8)));
        assertArrayEquals("Ma".getBytes(UTF_8), Base64Codec.decode("TWE="));
        assertArrayEquals("M".getBytes(UTF_8), Base64Codec.decode("TQ=="));
        // Six characters with no '=' decode to four bytes, so decode accepts a final group of two
        // characters without padding.
        assertArrayEquals("Many".getBytes(UTF_8), Base64Codec.decode("TWFueQ"));
    }

    @Test
    public void aCharacterOutsideTheAlphabetGivesNull() {
        assertNull(Base64Codec.decode("TW!u"));
        // An '=' followed by a data character counts as outside the alphabet.
        assertNull(Base64Codec.decode("TQ=A"));
        // '-' and '_' belong only to the URL-safe alphabet, so plain decode refuses them.
        assertNull(Base64Codec.decode("-_8"));
    }

    @Test
    public void urlSafeAlphabetUsesDashAndUnderscore() {
        // In 6-bit groups these bytes are 111110 111111 111110 111111, indices 62, 63, 62, 63, so
        // every output character is one of the two that differ between the alphabets.
        byte[] bytes = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf};
        assertEquals("+/+/", Base64Codec.encode(bytes));
        assertArrayEquals(bytes, Base64Codec.decodeUrlSafe("-_-_"));
        assertNull(Base64Codec.decodeUrlSafe("+/+/"));
    }
}

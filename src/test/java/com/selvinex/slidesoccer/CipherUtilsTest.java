/*
 * Round-trips a small JSON save through CipherUtils with one key, and checks that ciphering
 * changes the bytes and that a different key does not restore them.
 */
package com.selvinex.slidesoccer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CipherUtilsTest
{
    @Test
    public void roundTripsWithTheKeyAndGivesNoClearTextWithAnother()
    {
        byte[] clear = "{\"level\":7,\"coins\":1200}".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = CipherUtils.cipher(clear, "slide-key");

        assertFalse(Arrays.equals(clear, encoded));
        assertArrayEquals(clear, CipherUtils.decipher(encoded, "slide-key"));
        // This passes on any output, or any length, other than the clear bytes.
        assertFalse(Arrays.equals(clear, CipherUtils.decipher(encoded, "other-key")));
    }
}

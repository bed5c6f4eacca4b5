/*
 * Encrypts and decrypts byte arrays with AES, using a key derived from a string, and returns null
 * instead of throwing on any failure. Both public methods turn the string into a 16-byte key with
 * toRawKey and pass it to a private helper. Both helpers use the same "AES" transformation name,
 * so data from cipher reads back through decipher with the same key string.
 */
package com.selvinex.slidesoccer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils
{
    private CipherUtils()
    {
    }

    /**
     * Encodes a given clear data with a specified key
     * @param clear The clear data
     * @param key The key to cipher
     * @return byte[] encoded data or null if error
     */
    public static byte[] cipher(byte[] clear, String key)
    {
        byte[] rawkey, enc = null;

        try
        {
            // Any exception here or in the helper gives null, so callers must check the result
            // rather than catch.
            rawkey = toRawKey(key);
            enc = cipher(rawkey, clear);
        }
        catch (Exception e)
        {
            // nothing to do
        }

        return enc;
    }

    /**
     * Decodes a given encoded data with a specified key
     * @param encoded The encoded data
     * @param key The key to decipher
     * @return byte[] decoded data or null if error
     */
    public static byte[] decipher(byte[] encoded, String key)
    {
        byte[] rawkey, dec = null;

        try
        {
            rawkey = toRawKey(key);
            dec = decipher(rawkey, encoded);
        }
        catch (Exception e)
        {
            // NOTHING
        }

        return dec;
    }

    // PRIVATE

    private static byte[] toRawKey(String key)
    {
        // The string is turned into bytes with the platform default charset. "abc" gives a, b, c
        // followed by 13 zero bytes, and a key longer than 16 bytes keeps only its first 16, so
        // keys that share those 16 bytes behave the same.
        byte[] kb = key.getBytes();
        byte[] rawkey = new byte[16];

        // blank it
        int i;
        for (i = 0; i < rawkey.length; ++i)
        {
            rawkey[i] = '\0';
        }

        // as much as possible we put it there
        for (i = 0; i < kb.length && i < rawkey.length; ++i)
        {
            rawkey[i] = (byte)(kb[i] & 0x00FF);
        }

        return rawkey;
    }

    private static byte[] cipher(byte[] raw, byte[] clear)
    {
        // Sixteen raw bytes make a 128-bit AES key.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        byte[] encrypted = null;

        try
        {
            // The bare "AES" name leaves mode and padding to the provider default; decipher uses
            // the same name, which is what lets the two round-trip.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(clear);
        }
        catch (Exception e)
        {
            // NOTHING
        }

        return encrypted;
    }

    private static byte[] decipher(byte[] raw, byte[] encrypted)
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        byte[] decrypted = null;

        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // doFinal throws on input of the wrong length or bad padding, such as data encrypted
            // with another key, and the caller then gets null.
            decrypted = cipher.doFinal(encrypted);
        }
        catch (Exception e)
        {
            // NOTHING
        }

        return decrypted;
    }
}

package com.seltatro.utils.encoder;

/**
 * Stand-in for the native library rtvutils behind Encoder.c_crypt, which is not in the tree. A
 * symmetric cipher: each byte is XORed with a keystream that depends on its position, so the
 * same call encrypts and decrypts. Gives back the crypted range as a new array.
 */
final class RtvUtils {
    private static final byte[] KEY = "rtvutils".getBytes();

    static byte[] crypt(byte[] buffer, int offset, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (buffer[offset + i] ^ KEY[i % KEY.length] ^ (i * 31));
        }
        return out;
    }
}

package com.day.downloadid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The <code>Base</code> class provides the hash function shared by the
 * <code>Generator</code> and the <code>Checker</code>.
 */
class Base {

    /**
     * Calculates the MD5 hash of the complete byte array.
     * @return The 16 bytes of the hash.
     */
    static byte[] hash(byte[] data) {
        return hash(data, 0, data.length);
    }

    /**
     * Calculates the MD5 hash of <code>len</code> bytes of the byte array
     * <code>data</code> starting at <code>offset</code>.
     * @return The 16 bytes of the hash.
     */
    static byte[] hash(byte[] data, int offset, int len) {
        try {
            // A new digest per call keeps concurrent callers from sharing its state.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, offset, len);
            return md.digest();
        } catch (NoSuchAlgorithmException nsae) {
            // Every Java platform must provide MD5, so this is unexpected and surfaces as an
            // error, not a checked exception.
            throw new InternalError("MD5 not available");
        }
    }
}

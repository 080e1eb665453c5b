package com.day.downloadid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The <code>Generator</code> generates a DownloadID. The generated
 * DownloadID is created by hashing the following data:
 * <ol>
 * <li>Current system time in milliseconds</li>
 * <li>Hash code of the current thread</li>
 * <li>IP address of the local system as byte array</li>
 * <li>Random int number</li>
 * </ol>
 * <p>
 * The first ten bytes of the hash are then checksummed into the last
 * six bytes, and the result is returned as a lower case hexadecimal
 * string separated into the fields according to the UUID layout.
 */
public final class Generator extends Base {

    // Random number generator used when building the DownloadID data
    private static Random randomGenerator = new SecureRandom();

    // this is a utility class not meant to be subclassed nor instantiated
    private Generator() {
    }

    /**
     * Generates the DownloadID string.
     * @return The DownloadID as a <code>String</code>.
     */
    public static final String generate() {
        byte[] data = build();
        // build() must set the version and variant bits first. The checksum covers bytes 0..9, and
        // Checker also requires version nibble 4 in byte 7.
        checksum(data);
        return format(data);
    }

    /**
     * Builds the time/hash/ip/random byte array for later calculation of
     * the checksum.
     */
    private static byte[] build() {
        byte[] iaddr;
        try {
            iaddr = InetAddress.getLocalHost().getAddress();
        } catch (UnknownHostException uhe) {
            // fall back to the loopback address
            iaddr = new byte[] { 127, 0, 0, 1 };
        }

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            // The hash input is 8 + 4 + address length + 4 bytes. That is 20 bytes for an IPv4
            // address and 32 for IPv6.
            out.writeLong(System.currentTimeMillis());
            out.writeInt(Thread.currentThread().hashCode());
            out.write(iaddr);
            out.writeInt(randomGenerator.nextInt());
            out.flush();

            // hash the data
            byte[] data = Base.hash(byteOut.toByteArray());

            // prepare for UUID
            data[7] = (byte) ((data[7] & 0x0f) | 0x40);
            // Forces the top two bits of byte 8 to binary 10, so 0xf3 becomes 0xb3.
            data[8] = (byte) ((data[8] & 0x3f) | 0x80);
            return data;
        } catch (IOException ioe) {
            // All writes go to an in-memory buffer, so this is not expected in practice.
            throw new InternalError("Failed creating UUID");
        }
    }

    /**
     * Formats the data byte array as a regular UUID. The resulting UUID
     * is not an actual registered UUID. It just uses the regular UUID
     * string format for the DownloadID.
     */
    private static String format(byte[] data) {
        // The 16 bytes give 32 lowercase hex digits plus four dashes after bytes 3, 5, 7 and 9.
        // This is the 8-4-4-4-12 layout Checker.parse reads back.
        char[] chars = new char[36];
        int j = 0;
        for (int i=0; i<16; i++) {
            // The mask drops the sign extension of the shift, so byte 0xca yields 'c' then 'a'.
            chars[j++] = Character.forDigit(data[i] >> 4 & 0xf, 16);
            chars[j++] = Character.forDigit(data[i] & 0xf, 16);
            if (i == 3 || i == 5 || i == 7 || i == 9) {
                chars[j++] = '-';
            }
        }
        return new String(chars);
    }

    /**
     * Calculates the checksum over the first ten bytes of the DownloadID
     * data byte array and copies the first six bytes of it into
     * positions 10..15 (counted from 0) of the array.
     */
    private static void checksum(final byte[] data) {
        byte[] digest = Base.hash(data, 0, 10);
        System.arraycopy(digest, 0, data, 10, 6);
    }

    /**
     * Runs a fixed ten-byte prefix through checksum and format, so the printed ID is the same on
     * every run.
     */
    public static void main(String[] args) {
        byte[] dummy = new byte[] { (byte) 0xca,(byte) 0xfe,(byte) 0xba,(byte) 0xbe,
                                    (byte) 0xca,(byte) 0xfe,(byte) 0x02,(byte) 0x46,
                                    (byte) 0x87,(byte) 0x56,(byte) 0x00,(byte) 0x00,
                                    (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00 };
        checksum(dummy);
        System.out.println(format(dummy));
    }
}

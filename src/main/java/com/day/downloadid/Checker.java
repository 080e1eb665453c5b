package com.day.downloadid;

/**
 * The <code>Checker</code> is the class responsible for checking the
 * correctness of a DownloadID.
 */
public final class Checker extends Base {

    // this is a utility class not meant to be subclassed nor instantiated
    private Checker() {
    }

    /**
     * Checks the correctness of the DownloadID.
     * @return <code>true</code> if the DownloadID is valid
     */
    public static final boolean check(String downloadID) {
        byte[] data = parse(downloadID);
        return data != null && checksum(data);
    }

    /**
     * Parses the DownloadID into a byte array.
     */
    private static byte[] parse(String uuid) {
        // Null or any length other than 36 is rejected here instead of throwing.
        if (uuid == null || uuid.length() != 36) {
            return null;
        }

        byte[] data = new byte[16];
        int j = 0;
        // Each pass packs two hex digits into one byte. The extra step after i = 6, 11, 16 and 21
        // jumps the dashes at 8, 13, 18 and 23, so exactly 16 bytes are filled.
        for (int i=0; i<36; i+=2) {
            data[j++] = (byte) (((Character.digit(uuid.charAt(i), 16) & 0xf) << 4) +
                                (Character.digit(uuid.charAt(i+1), 16) & 0xf));

            // skip separator
            if (i == 6 || i == 11 || i == 16 || i == 21) {
                i++;
            }
        }

        // check version
        if ((data[7] >> 4 & 0xf) != 4) {
            return null;
        }

        return data;
    }

    /**
     * Checks whether the checksum encoded in the DownloadID contained
     * in the byte array <code>data</code> matches the calculated one.
     * @param data The parsed DownloadID.
     * @return Whether the checksum contained in the DownloadID matches
     *   the calculated checksum.
     */
    private static boolean checksum(final byte[] data) {
        // Bytes 10..15 must repeat the first six hash bytes of bytes 0..9, which is how
        // Generator.checksum writes them.
        byte[] digest = Base.hash(data, 0, 10);
        for (int i=0; i<6; i++) {
            if (digest[i] != data[10+i]) {
                return false;
            }
        }
        return true;
    }
}

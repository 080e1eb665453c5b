/*
 * Tests the download-ID utility end to end. Each case starts Main or Generator in a child JVM
 * through run, which stores trimmed stdout, raw stderr and the exit code in shared fields for the
 * following asserts. Other cases call Checker.check directly on hand-built IDs.
 */
package com.day.downloadid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Runs the utility as a user does, each call in a child JVM, since
 * <code>Main</code> exits the system and keeps its options in static fields.
 */
class MainTest {

    /**
     * Overwritten by every run call, so asserts must follow the run they refer to.
     */
    private int exitcode;
    private String out;
    private String err;

    private void run(String mainClass, String... args) throws Exception {
        // Uses the running JVM's java binary and puts the location holding Main on the class path.
        List<String> cmd = new ArrayList<>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            mainClass));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).start();
        // Both streams are read to their end before waitFor; trimming drops the line break.
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        exitcode = p.waitFor();
    }

    @Test
    void generatesAnIdThatChecksOk() throws Exception {
        run("com.day.downloadid.Main");
        assertEquals(Main.SUCCESS, exitcode);
        // The third group's third digit, the high nibble of byte 7, must be 4.
        assertTrue(out.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{2}4[0-9a-f]-[0-9a-f]{4}-[0-9a-f]{12}"), out);
        run("com.day.downloadid.Main", out);
        assertEquals("OK", out);
        assertEquals(Main.SUCCESS, exitcode);
    }

    @Test
    void changedChecksumFails() throws Exception {
        run("com.day.downloadid.Main");
        // An ID has 36 characters, so only the last hex digit changes: 0 becomes 1, anything else
        // becomes 0.
        String changed = out.substring(0, 35) + (out.endsWith("0") ? "1" : "0");
        run("com.day.downloadid.Main", changed);
        assertEquals("FAIL", out);
        assertEquals(Main.CHECK_FAILED, exitcode);
        run("com.day.downloadid.Main", "-q", changed);
        assertEquals("", out);
        assertEquals(Main.CHECK_FAILED, exitcode);
    }

    @Test
    void options() throws Exception {
        run("com.day.downloadid.Main", "-h");
        assertEquals(Main.SUCCESS, exitcode);
        assertTrue(err.contains("DownloadID generation") && err.contains("DownloadID checking"), err);
        run("com.day.downloadid.Main", "-x");
        assertEquals(Main.ERROR, exitcode);
        assertTrue(err.startsWith("Unknown option x"), err);
    }

    @Test
    void generatorDummyIdIsAccepted() throws Exception {
        run("com.day.downloadid.Generator");
        assertTrue(Checker.check(out), out);
    }

    @Test
    void checkerRejectsMalformedIds() {
        assertFalse(Checker.check(null));
        // Only four groups, so it is rejected.
        assertFalse(Checker.check("cafebabe-cafe-0246-8756"));
        assertTrue(Checker.check(idWithChecksum((byte) 0x46)));
        // The checksum is still valid, but byte 7 gives the digit 5 instead of 4, so the check
        // must fail.
        assertFalse(Checker.check(idWithChecksum((byte) 0x56)));
    }

    // builds an ID with the given byte 7 and a correct checksum, as Generator.checksum does
    private static String idWithChecksum(byte versionByte) {
        byte[] data = new byte[16];
        data[7] = versionByte;
        // With 0x46, the ID is 00000000-0000-0046-0000- followed by the first six bytes of the MD5
        // of bytes 0 to 9.
        System.arraycopy(Base.hash(data, 0, 10), 0, data, 10, 6);
        String hex = HexFormat.of().formatHex(data);
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
            + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    }
}

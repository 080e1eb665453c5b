/*
 * Runs a command-line tool that either generates a DownloadID or checks one given as an argument,
 * and reports the outcome through the process exit code. getOpt parses the arguments first and
 * fills the static downloadID and quiet fields. main then reads those fields to choose generation
 * (no ID given) or checking. Help and unknown options end the run before any ID work happens.
 */
package com.day.downloadid;

/**
 * The <code>Main</code> class provides the main method for the stand alone
 * utility generating or checking DownloadIDs.
 */
public final class Main {

    /**
     * Exit codes passed to System.exit; the values match those printed in the usage text.
     */
    public final static int SUCCESS = 0;
    public final static int CHECK_FAILED = 1;
    public final static int OPERATION_NOT_SUPPORTED = 10;
    public final static int ERROR = 11;
    /**
     * Internal marker from getOpt meaning parsing finished without a final exit code; main always
     * replaces it before calling System.exit.
     */
    private final static int CONTINUE = -1;

    /**
     * Set only by getOpt; it stays null when no non-option argument was given, and that selects
     * generation.
     */
    private static String downloadID;
    /**
     * Only suppresses the OK/FAIL line of a check; a generated ID and error messages are still
     * printed.
     */
    private static boolean quiet;

    private Main() {
    }

    private static boolean isGenerationSupported() {
        // Referencing the class literal makes the class load; if that throws anything, the
        // operation is reported as unsupported.
        try {
            Generator.class.getName();
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static boolean isCheckSupported() {
        try {
            Checker.class.getName();
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Prints the optional message and a blank line, then the help text, all to standard error.
     */
    private static void usage(String message) {
        if (message != null) {
            System.err.println(message);
            System.err.println();
        }
        System.err.println("Download ID Utility Version 1.0 (c) 2005 Example Corp");
        System.err.println();
        System.err.println("Usage: Main [ -h | -? | -q | -s | -v ] [ ID ] ");
        System.err.println();
        System.err.println("Options:");
        System.err.println("   -h  Print this help message. Same as -?");
        System.err.println("   -?  Print this help message. Same as -h");
        System.err.println("   -?  Print this help message. Same as -h");
        System.err.println("   -q  Print no messages except generated ID. Same as -s");
        System.err.println("   -s  Print no messages except generated ID. Same as -q");
        System.err.println("   -v  Prints all messages. Opposite to -s/q");
        System.err.println();
        System.err.println("Exitcodes:");
        System.err.println("    0 DownloadID successfully generated or checked");
        System.err.println("    1 DownloadID check failed");
        System.err.println("   10 Requested operation is not supported");
        System.err.println("   11 General error");
        System.err.println();
        System.err.println("Supported Operations:");
        if (isGenerationSupported()) {
            System.err.println("   DownloadID generation");
        }
        if (isCheckSupported()) {
            System.err.println("   DownloadID checking");
        }
    }

    private static int getOpt(String[] args) {
        if (args != null) {
            for (int i=0; i<args.length; i++) {
                String arg = args[i];
                // Only arguments of exactly two characters starting with a dash count as options,
                // so "-" or "-qv" is taken as an ID.
                if (arg.length() == 2 && arg.charAt(0) == '-') {
                    switch (arg.charAt(1)) {
                        case 'h':
                        case '?':
                            // Help stops parsing at once, so later arguments are ignored and main
                            // exits with 0.
                            usage(null);
                            return SUCCESS;

                        case 'q':
                        case 's':
                            quiet = true;
                            break;

                        case 'v':
                            quiet = false;
                            break;

                        default:
                            usage("Unknown option " + arg.charAt(1));
                            return ERROR;
                    }
                } else {
                    // Arguments are read in order, so for "-q abc -v def" quiet ends false and
                    // downloadID ends as "def".
                    downloadID = arg;
                }
            }
        }

        return CONTINUE;
    }

    /**
     * Generates a DownloadID if none is given on the command line,
     * otherwise checks the given DownloadID. The method always exits
     * the system eventually.
     * @param args The command line options and the optional DownloadID.
     */
    public static void main(String[] args) {
        int exitcode = getOpt(args);
        // Any other value from getOpt is already a final exit code and goes straight to
        // System.exit.
        if (exitcode == CONTINUE) {
            if (downloadID == null) {
                if (isGenerationSupported()) {
                    System.out.println(Generator.generate());
                    exitcode = SUCCESS;
                } else {
                    System.err.println("DownloadID generation not supported");
                    exitcode = OPERATION_NOT_SUPPORTED;
                }
            } else if (isCheckSupported()) {
                boolean ok = Checker.check(downloadID);
                if (!quiet) {
                    System.out.println(ok ? "OK" : "FAIL");
                }
                // A malformed or wrongly checksummed ID yields 1 even in quiet mode, so scripts
                // can rely on the exit code alone.
                exitcode = ok ? SUCCESS : CHECK_FAILED;
            } else {
                System.err.println("DownloadID checking not supported");
                exitcode = OPERATION_NOT_SUPPORTED;
            }
        }
        System.exit(exitcode);
    }

}

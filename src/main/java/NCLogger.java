class NCLogger {

    // 0 critical only ... 5 all, as the usage text says; 3 until -l sets it
    private static int logLevel = 3;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Printed to standard error only when level is at most logLevel.
     */
    public static void log(int level, String tag, String msg) {
        if (level <= logLevel) {
            System.err.println("[" + tag + "] " + msg);
        }
    }
}

/*
 * Loads the native ncui library when the class initializes, trying the default library path first
 * and then a fixed list of file locations, and exits the process if none loads. init stores the
 * command-line arguments, parses them into fields and reads two localized messages; start then
 * runs run on a new thread. run checks and optionally probes a configured HTTP proxy, may collect
 * proxy credentials through a custom Authenticator, and then hands the settings to one of two
 * native entry points, taking sign-in details either from arguments or from standard input. run
 * sets exitFlag true after printing usage or after the native call returns, but not when it gives
 * up on the proxy.
 */
import java.io.IOException;
import java.net.Authenticator;
import java.net.Socket;
import java.net.URL;

import javax.swing.JOptionPane;

class JavaNC implements Runnable, ConstantsBase {

    Thread t;
    String[] nc_args;
    public boolean infoUpdatedFlag;
    public int bytesRx;
    public int bytesTx;
    public String encrType;
    public String comprType;
    public String ncMode;
    public int tunnelStatus;
    /**
     * Starts at 7, the same state value run reports through ncuiAPIUpdateConnectionStatus when the
     * proxy cannot be reached.
     */
    public int tunnelState = 7;
    public int disconnectReason = 0;
    public boolean cfgUpdatedFlag;
    public String ipAddr;
    MyAuthenticator mya;
    private String iveHostname;
    private String username;
    private String password;
    /**
     * Defaults to "Users" unless -r or -realm overrides it, so run's realm null check normally
     * passes.
     */
    private String realm = "Users";
    private String certFile;
    /**
     * Both levels stay null unless given; parseArgs replaces a missing ncui level with "3", while
     * a missing ncsvc level reaches the native call as null.
     */
    private String ncuiLogLevel = null;
    private String ncsvcLogLevel = null;
    /**
     * Set by -x or -stdin; makes run call ncuiMainStdin and skip the host, user and realm check.
     */
    private boolean readParamsFromStdin = false;

    /**
     * Passed unchanged to the native calls, except that proxyUser and proxyPass may be replaced in
     * run by what the authenticator holds.
     */
    public String proxy = null;
    public String proxyPort = null;
    public String proxyUser = null;
    public String proxyPass = null;
    public String proxyDomain = null;
    public String connectScript = null;
    public String disconnectScript = null;
    public String signInUrl = null;
    public String notificationMessage = null;
    public int alwaysShowNotificationMsg = 0;
    public boolean disallowClientProxy = false;

    /**
     * Can be polled by code holding this instance to learn that run has finished.
     */
    public boolean exitFlag = false;

    /**
     * Filled in by init from SecureLaunchNCLoader with English defaults, so init has to run before
     * run shows its dialog.
     */
    private static String kTitle = null;
    private static String kErrClientProxy = null;

    static {

        // Candidates in search order: working directory, a subfolder of the user's home, the same
        // subfolder under the directory derived by getHomeDir, and a fixed system path; if
        // getHomeDir returns null, the third path starts with "null" and simply fails to load.
        String[] ld_libs = { System.getProperty("user.dir")
                    + "/libncui.so",
                System.getProperty("user.home")
                + "/.juniper_networks/network_connect/libncui.so",
                getHomeDir()
                    + "/.juniper_networks/network_connect/libncui.so",
                "/usr/local/nc/libncui.so" };
        boolean load_done = false;
        int i = 0;

        try {
            // loadLibrary searches java.library.path and maps "ncui" to the platform file name,
            // such as libncui.so on Linux.
            System.loadLibrary("ncui");
        } catch (UnsatisfiedLinkError e) {
            NCLogger.log(3, "ncui",
                    "Library ncui not found in default path");

            while ((i < ld_libs.length) && !(load_done)) {
                try {
                    // Set before each attempt and cleared in the catch, so the loop stops at the
                    // first path that loads.
                    load_done = true;
                    NCLogger.log(3, "ncui",
                            "Loading " + i + " " + ld_libs[i]);
                    System.load(ld_libs[i]);
                } catch (UnsatisfiedLinkError ignore) {
                    load_done = false;
                }
                i++;
            }
            if (!(load_done)) {
                System.out.println("Failed to load the ncui library."
                        + System.getProperty("line.separator") + "Quitting.");
                NCLogger.log(3, "ncui",
                        "Failed to load the ncui library.");
                // No native method can work without the library, so the process ends with status
                // -1.
                System.exit(-1);
            }
        }

    }

    /**
     * Takes every sign-in and proxy setting as a string; run only logs the int it returns.
     */
    public native int ncuiMain(String installDir, String host, String user,
            String passwd, String realm, String certFile, String level,
            String levelNcgd, String proxy, String proxyPort,
            String proxyUser, String proxyPasswd, String proxyDomain,
            String connectScript, String disconnectScript, String url);

    /**
     * Same as ncuiMain without host, user, password, realm, certificate and URL arguments, used
     * when those are read from standard input.
     */
    public native int ncuiMainStdin(String installDir, String level,
            String levelNcgd, String proxy, String proxyPort,
            String proxyUser, String proxyPasswd, String proxyDomain,
            String connectScript, String disconnectScript);

    /**
     * Of these query and control calls, this class itself calls only
     * ncuiAPIUpdateConnectionStatus.
     */
    public native int ncuiAPIGetInfo();

    public native int ncuiAPIGetCfg();

    public native int ncuiAPISignOut(boolean forgetCreds);

    public native int ncuiAPIUploadLogs();

    public native void ncuiAPIUpdateConnectionStatus(int state, int reason);

    /**
     * Must be called before start, since run reads the fields that parseArgs fills and the
     * messages loaded here.
     */
    public void init(String[] nc_args) {
        this.nc_args = nc_args;

        parseArgs();
        SecureLaunchNCLoader loader = new SecureLaunchNCLoader(null);
        kTitle = loader.getUTF8Property("msgNCTitle", "Network Connect");
        kErrClientProxy = loader.getUTF8Property("msgDisallowClientProxy",
                "Network Connect unable to connect because a client proxy is not allowed.");
    }

    /**
     * A two-character argument is compared only with the short form, anything longer only with the
     * long forms; for example "-h" matches 'h', "-host" and "--host" match "host", and "-x" never
     * falls through to the long check. A shortCmd of 0 disables the short form.
     */
    public boolean isParam(int index, char shortCmd, String longCmd) {
        if (nc_args[index] == null) {
            return false;
        }

        String s = nc_args[index];

        if ((shortCmd != 0) && (s.length() == 2)) {
            return s.equals("-" + shortCmd);
        } else {
            if (longCmd == null) {
                return false;
            }
            if (s.equals("-" + longCmd) || s.equals("--" + longCmd)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the element after the option; if the option is last, building the log message throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getParam(int index, char shortCmd, String longCmd) {
        if (isParam(index, shortCmd, longCmd)) {
            NCLogger.log(3, "ncui", "option "
                    + nc_args[index] + " value " + nc_args[index + 1]);
            return nc_args[index + 1];
        }
        return null;
    }

    /**
     * Returns an empty string instead of null when no host was given.
     */
    public String getIveHostname() {
        if (iveHostname != null) {
            return iveHostname;
        }
        return "";
    }

    /**
     * Options that take a value consume the next element through ++i, so "-h vpn -u bob" sets both
     * host and user. Flag options such as -x and -D consume nothing. An option given last without
     * its value throws ArrayIndexOutOfBoundsException, and an unknown option ends the process.
     */
    public boolean parseArgs() {
        // parse command line arguments
        for (int i = 0; i < nc_args.length; i++) {
            // Elements without a leading dash are skipped; an empty argument throws
            // StringIndexOutOfBoundsException here.
            if (nc_args[i].charAt(0) != '-') {
                NCLogger.log(3, "parse", "ignoring "
                        + nc_args[i]);
                continue;
            }
            if (isParam(i, 'h', "host")) {
                iveHostname = nc_args[++i]; // -host
            } else if (isParam(i, 'u', "user")) {
                username = nc_args[++i]; // -user
            } else if (isParam(i, 'p', "pass")) {
                password = nc_args[++i]; // -pass
            } else if (isParam(i, 'r', "realm")) {
                realm = nc_args[++i]; // -realm
            } else if (isParam(i, 'f', "certificate")) {
                certFile = nc_args[++i]; // -certificate
            } else if (isParam(i, 'l', "ncui-log-level")) {
                ncuiLogLevel = nc_args[++i]; // -ncui-log-level
            } else if (isParam(i, 'L', "ncsvc-log-level")) {
                ncsvcLogLevel = nc_args[++i]; // -ncsvc-log-level
            } else if (isParam(i, 'x', "stdin")) {
                readParamsFromStdin = true; // -stdin
            } else if (isParam(i, 'y', "proxy")) {
                proxy = nc_args[++i]; // -proxy
            } else if (isParam(i, 'z', "proxy-port")) {
                proxyPort = nc_args[++i]; // -proxy-port
            } else if (isParam(i, 's', "proxy-user")) {
                proxyUser = nc_args[++i]; // -proxy-user
            } else if (isParam(i, 'a', "proxy-pass")) {
                proxyPass = nc_args[++i]; // -proxy-pass
            } else if (isParam(i, 'd', "proxy-domain")) {
                proxyDomain = nc_args[++i]; // -proxy-domain
            } else if (isParam(i, 'n', "start-script")) {
                connectScript = nc_args[++i]; // -start-script
            } else if (isParam(i, 't', "end-script")) {
                disconnectScript = nc_args[++i]; // -end-script
            } else if (isParam(i, 'U', "Url")) {
                signInUrl = nc_args[++i]; // -Url
            } else if (isParam(i, 'N', "notification-message")) {
                notificationMessage = nc_args[++i]; // -notification-message
            } else if (isParam(i, 'A', "always-show-notification-msg")) {
                // A non-numeric value throws NumberFormatException out of parseArgs.
                alwaysShowNotificationMsg = Integer.parseInt(nc_args[++i]);
                // -always-show-notification-msg
            } else if (isParam(i, 'D', "disallow-client-proxy")) {
                disallowClientProxy = true; // -disallow-client-proxy
            } else {
                // Unrecognised options are reported on standard output and in the log, then the
                // process exits with -1.
                System.out.println("Invalid parameter " + nc_args[i]);
                NCLogger.log(3, "ncui",
                        "Invalid parameter " + nc_args[i]);
                System.exit(-1);
            }
        }
        // The default level 3 is applied before setLogLevel; a non-numeric level throws
        // NumberFormatException.
        if (ncuiLogLevel == null) {
            ncuiLogLevel = "3";
        }
        NCLogger.setLogLevel(Integer.parseInt(ncuiLogLevel));
        NCLogger.log(3, "ncui",
                "Setting log level to " + ncuiLogLevel);
        return true;
    }

    /**
     * Each call creates a new thread that executes run.
     */
    public void start() {
        t = new Thread(this);
        t.start();
    }

    public void stop() {
        NCLogger.log(0, "ncui",
                "Stop thread called..\n");
        // Does nothing if start was never called.
        if (t != null) {
            t.stop();
        }
    }

    /**
     * Takes the file path of the code location of this class and keeps the part before the fixed
     * hidden-directory marker; for a location of "/home/u/<marker>/network_connect/NC.jar" it
     * returns "/home/u". Without the marker the whole path is returned, and any exception yields
     * null.
     */
    public static String getHomeDir() {
        try {
            java.security.ProtectionDomain pd = JavaNC.class.getProtectionDomain();

            return pd.getCodeSource().getLocation().getPath()
                    .split("/.juniper_networks")[0];
        } catch (Exception ex) {
            NCLogger.log(0, "exception",
                    ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    public void run() {
        // status stays -1 when no native call is made.
        int status = -1, proxyPortNumber = -1;

        if (proxy != null) {
            // A proxy combined with -D ends the process after an error dialog.
            if (disallowClientProxy) {
                NCLogger.log(3, "ncui",
                        kErrClientProxy);
                JOptionPane.showMessageDialog(null, kErrClientProxy, kTitle,
                        JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            }
            NCLogger.log(3, "ncui",
                    "Settign proxy to " + proxy);
            // These system properties make later java.net HTTP connections, including the URL
            // request below, go through the proxy.
            System.setProperty("proxySet", "true");
            System.setProperty("http.proxyHost", proxy);

            if (proxyPort != null) {
                System.setProperty("http.proxyPort", proxyPort);
                NCLogger.log(3, "ncui",
                        "Settign proxy port to " + proxyPort);
            }

            try {
                // Reads the property rather than proxyPort, so without -z any existing
                // http.proxyPort value is used; if neither is set, parseInt(null) throws
                // NumberFormatException, the generic catch logs it, and run returns without
                // setting exitFlag.
                proxyPortNumber = Integer.parseInt(System
                        .getProperty("http.proxyPort"));
                System.out.println("Connecting to proxy " + proxy + ":"
                        + proxyPortNumber);
                NCLogger.log(3, "ncui",
                        "Connecting to proxy " + proxy + ":" + proxyPortNumber);
                // Opens and closes a plain TCP connection to test that the proxy is reachable
                // before signing in.
                new Socket(proxy, proxyPortNumber).close();
            } catch (IOException e) {
                String msg = "Unable to connect to proxy."
                        + System.getProperty("line.separator") + e;
                System.out.println(msg);
                NCLogger.log(3, "ncui", msg);
                JOptionPane.showMessageDialog(null, msg, "Network Connect",
                        JOptionPane.ERROR_MESSAGE);
                // Reports state 7 with reason 6 to the native side, then returns without setting
                // exitFlag.
                ncuiAPIUpdateConnectionStatus(7, 6);
                return;
            } catch (Exception ex) {
                NCLogger.log(0, "exception",
                        ex.getMessage());
                ex.printStackTrace();
                return;
            }
        }

        // Runs only when both a host and a proxy were given.
        if ((iveHostname != null) && (proxy != null)) {

            // connect to the IVE using the credentails provided by the user
            // and get
            // the proxy authentication credentials back
            try {

                // set the default authenticator to the custom authenticator
                mya = new MyAuthenticator();
                // java.net consults the default Authenticator when the proxy asks for credentials;
                // mya is read afterwards for the username and password it holds.
                Authenticator.setDefault(mya);

                // connect to IVE
                System.out.println("Connecting to " + iveHostname + " port 443");
                NCLogger.log(3, "ncui",
                        "Connecting to " + iveHostname);
                URL url;
                if (signInUrl != null) {
                    url = new URL(signInUrl + ":443/");
                } else {
                    url = new URL("http://" + iveHostname + ":443/");
                }
                // The response is never read; only the values held by mya are used afterwards.
                url.openStream();

                // save the user credentials provided at the proxy authenticator
                // prompt.
                proxyUser = mya.getUsername();
                proxyPass = mya.getPassword();

            } catch (IOException ie) {
                // save the user credentials provided at the proxy authenticator
                // prompt.
                proxyUser = mya.getUsername();
                // Credentials are kept from mya even when the request itself fails.
                proxyPass = mya.getPassword();
            } catch (Exception ex) {
                NCLogger.log(0, "exception",
                        ex.getMessage());
                ex.printStackTrace();
                // Any other failure ends the process with -1.
                System.exit(-1);
            }
        }

        // May be null if getHomeDir failed, and is passed to the native call as is.
        String installDir = getHomeDir();
        if (readParamsFromStdin) {
            status = ncuiMainStdin(installDir, ncuiLogLevel, ncsvcLogLevel,
                    proxy, proxyPort, proxyUser, proxyPass, proxyDomain,
                    connectScript, disconnectScript);
        } else {
            // Password and certificate are not checked here and may reach ncuiMain as null.
            if ((iveHostname == null) || username == null || realm == null) {
                System.out.println("Invalid parameters in run.");
                NCLogger.log(3, "ncui",
                        "Invalid parameters in run.");
                System.out
                        .println("\nUsage:\n"
                                + "\tjava -cp NC.jar NC -h host -u user -p passwd -f cert_file [-r realm] [-l log_level] [-L log_level] [-U sign_in_url] [-y proxy] [-z proxy_port] [-s proxy_user] [-a proxy_password] [-d proxy_domain] [-n start_script] [-t end_script]");
                System.out
                        .println("\nSignin Options:\n"
                                + "\t-h, -host: \t\tIVE hostname or IP\n"
                                + "\t-u, -user: \t\tUsername\n"
                                + "\t-p, -pass: \t\tUser Password\n"
                                + "\t-r, -realm: \t\tIVE signin realm\n"
                                + "\t-f, -certificate: \tIVE certificate\n"
                                + "\t-U, -Url: \t\tIVE realm Signin URL");
                System.out
                        .println("\nProxy Options:\n"
                                + "\t-y, -proxy: \t\tProxy server hostname or IP\n"
                                + "\t-z, -proxy-port: \tProxy server port number\n"
                                + "\t-s, -proxy-user: \tProxy server username\n"
                                + "\t-a, -proxy-pass: \tProxy server password\n"
                                + "\t-d, -proxy-domain: \tProxy server domain");
                System.out
                        .println("\nLogging Options:\n"
                                + "\t-l, -ncui-log-level: \tNC UI logging level\n"
                                + "\t-L, -ncsvc-log-level: \tNC service logging level\n"
                                + "\t\t 0 : Log Critical messages only\n"
                                + "\t\t 1 : Log Critital and Error messages\n"
                                + "\t\t 2 : Log Critital, Error and Warning messages\n"
                                + "\t\t 3 : Log Critital, Error, Warning and Info messages (default)\n"
                                + "\t\t 4 : Log All Verbose messages\n"
                                + "\t\t 5 : Log All messages");
                System.out.println("\nScript Options:\n"
                        + "\t-n, -start-script: \tNC start script\n"
                        + "\t-t, -end-script: \tNC disconnect script");
                // Marks the run finished even though no session was started.
                exitFlag = true;
                return;
            }

            status = ncuiMain(installDir, iveHostname, username, password,
                    realm, certFile, ncuiLogLevel, ncsvcLogLevel, proxy,
                    proxyPort, proxyUser, proxyPass, proxyDomain, connectScript,
                    disconnectScript, signInUrl);
        }
        // Whatever the native call returned is logged; no other action depends on it.
        NCLogger.log(3, "ncui",
                "Return value is " + status);
        exitFlag = true;
        return;
    }

}

/*
 * Tests the NC program end to end, mostly by starting it as a child JVM and matching its merged
 * output, followed by "exit" and the exit code. Loopback servers act as the gateway on port 443
 * and as an authenticating proxy on a free port. A Robot pressing Enter answers the dialogs of
 * child processes. Where JavaNC runs inside this JVM, answer fills the dialog's fields and clicks
 * its first button, and the tests can then read the worker thread and state fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Runs in target/, beside libncui.so, under a display (README); the gateway listens on loopback port 443.
public class NCTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    // the program as its users start it, in the folder dir
    static Process start(File dir, String... args) throws IOException {
        // The classpath is made absolute against the test's working folder, so a run in another
        // folder, as in withoutLibraryQuits255, still finds NC.
        List<String> cmd = new ArrayList<>(List.of("java", "-cp",
                new File("classes").getAbsolutePath(), "NC"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    static Process start(String... args) throws IOException {
        return start(new File("."), args);
    }

    // presses Enter on the program's dialog until the program ends
    static Process dismissing(Process p) throws Exception {
        Robot robot = new Robot();
        // Each one-second wait that times out sends one Enter press to whichever window holds
        // focus, until the process exits.
        while (!p.waitFor(1, TimeUnit.SECONDS)) {
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        }
        return p;
    }

    static String output(Process p) throws Exception {
        // Reads to end of stream before waitFor, so a child that writes a lot cannot stall on a
        // full pipe; stderr is merged in, which makes NCLogger lines visible here.
        return new String(p.getInputStream().readAllBytes()) + "exit " + p.waitFor();
    }

    static String cert() throws IOException {
        // Creates an empty but existing file for -f; connectsToGatewayAndFailsWithoutCertificate
        // sets it against a path that does not exist.
        File cert = File.createTempFile("cert", ".pem");
        cert.deleteOnExit();
        return cert.getPath();
    }

    // the gateway: takes one connection and closes it
    static ServerSocket gateway() throws IOException {
        // Binding port 443 fails with an IOException if the port is taken or the test may not bind
        // it. Closing the server in a test's try block makes a pending accept throw, and that
        // exception is swallowed.
        ServerSocket server = new ServerSocket(443, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = server.accept()) {
            } catch (IOException e) {
            }
        }).start();
        return server;
    }

    // a proxy that wants credentials, then answers 200 and closes; keeps the requests that had them
    static ServerSocket proxy(StringBuffer asked) throws IOException {
        // Port 0 lets the system choose a free port, which tests read back with getLocalPort.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String req = "";
                    // Collects header lines up to the first empty line or end of stream; any
                    // request body is left unread.
                    for (String l; (l = in.readLine()) != null && !l.isEmpty();) {
                        req += l + "\n";
                    }
                    // Lower-casing makes the header-name match case-insensitive, and only requests
                    // that carried credentials are recorded.
                    boolean auth = req.toLowerCase().contains("proxy-authorization");
                    asked.append(auth ? req : "");
                    // A request without credentials gets 407 with a Basic challenge, which leads
                    // the client to ask its Authenticator. Connection: close, together with
                    // closing the socket, means a retry with credentials arrives on a new
                    // connection.
                    s.getOutputStream().write(((auth ? "HTTP/1.1 200 OK\r\n"
                            : "HTTP/1.1 407 Proxy Authentication Required\r\n"
                                    + "Proxy-Authenticate: Basic realm=\"corp\"\r\n")
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                } catch (IOException e) {
                    // Also ends the thread once the test closes the server socket and accept
                    // throws.
                    return;
                }
            }
        }).start();
        return server;
    }

    // waits for this JVM's dialog, types the texts into its fields, presses its first button
    static Object answer(String... texts) throws Exception {
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, inside the 60-second rule
        // timeout.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    // JPasswordField extends JTextField, so the password field is found too and
                    // takes the second text.
                    JOptionPane pane = find((JDialog) w, JOptionPane.class).get(0);
                    List<JTextField> fields = find(pane, JTextField.class);
                    // Sets the text and clicks on the event thread; invokeAndWait returns only
                    // after the click has run.
                    SwingUtilities.invokeAndWait(() -> {
                        for (int f = 0; f < texts.length; f++) {
                            fields.get(f).setText(texts[f]);
                        }
                        // The test relies on the first button found being the confirming one.
                        find(pane, JButton.class).get(0).doClick();
                    });
                    return pane.getMessage();
                }
            }
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Walks the tree depth-first, adding each component before its descendants, in getComponents
     * order.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    @Test
    public void endsAfterErrorDialog() throws Exception {
        // Port 1 on localhost is expected to refuse the connection; the error dialog is dismissed
        // with Enter and the program still exits 0.
        String out = output(dismissing(start("-y", "localhost", "-z", "1")));
        assertTrue(out, out.contains("Unable to connect to proxy."));
        assertTrue(out, out.endsWith("exit 0"));
    }

    @Test
    public void unknownOptionExits255AfterWordsAreIgnored() throws Exception {
        // The non-option "word" is reported and skipped, parsing goes on, and -Q is the last thing
        // printed before exit 255.
        String out = output(start("--host", "gw", "-user", "joe", "word", "-Q"));
        assertTrue(out, out.contains("ignoring word"));
        assertTrue(out, out.endsWith("Invalid parameter -Q\nexit 255"));
    }

    @Test
    public void withoutUserPrintsUsage() throws Exception {
        // A host without a user is rejected with the usage text, yet the exit code is 0.
        String out = output(start("-h", "gw"));
        assertTrue(out, out.contains("Invalid parameters in run.\n\nUsage:"));
        assertTrue(out, out.endsWith("exit 0"));
    }

    @Test
    public void logLevelHidesMessagesAboveIt() throws Exception {
        assertTrue(output(start()).contains("[ncui] Setting log level to 3"));
        // With -l 2 the level message is no longer printed, so it must be logged above level 2.
        assertFalse(output(start("-l", "2")).contains("Setting log level"));
    }

    @Test
    public void withoutLibraryQuits255() throws Exception {
        // The classes folder holds no libncui.so, so loading the library fails.
        String out = output(start(new File("classes")));
        assertTrue(out, out.contains("Failed to load the ncui library.\nQuitting.\n"));
        assertTrue(out, out.endsWith("exit 255"));
    }

    @Test
    public void connectsToGatewayAndFailsWithoutCertificate() throws Exception {
        try (ServerSocket gw = gateway()) {
            // No realm is given, and the output must name realm Users.
            String out = output(start("-h", "localhost", "-u", "joe", "-p", "pw", "-f", cert()));
            assertTrue(out, out.contains("Connected to localhost as joe (realm Users)"));
            assertTrue(out, out.contains("Return value is 0"));
        }
        // Runs after the gateway has closed and passes a certificate path that does not exist,
        // expecting return value 1.
        String out = output(start("-h", "localhost", "-u", "joe", "-f", "missing.pem"));
        assertTrue(out, out.contains("Return value is 1"));
    }

    @Test
    public void runsStartScriptWhenConnectedAndEndScriptWhenDisconnected() throws Exception {
        try (ServerSocket gw = gateway()) {
            String out = output(start("-h", "localhost", "-u", "joe", "-f", cert(),
                    "-n", "echo started", "-t", "echo ended"));
            // (?s) lets .* span newlines; the pattern fixes the order: connect, start script,
            // disconnect, end script.
            assertTrue(out, out.matches("(?s).*Connected.*\nstarted\nDisconnected.*\nended\n.*"));
        }
    }

    @Test
    public void readsSignInValuesFromStdin() throws Exception {
        try (ServerSocket gw = gateway()) {
            Process p = start("-stdin");
            // Sign-in values are read one per line in this order: host, user, password, realm,
            // certificate path; closing the stream ends the input.
            p.getOutputStream().write(("localhost\njoe\npw\nStaff\n" + cert() + "\n").getBytes());
            p.getOutputStream().close();
            String out = output(p);
            assertTrue(out, out.contains("Connected to localhost as joe (realm Staff)"));
            assertTrue(out, out.contains("Return value is 0"));
        }
    }

    @Test
    public void unreachableProxyShowsErrorAndSetsDisconnectReason() throws Exception {
        JavaNC nc = new JavaNC();
        nc.init(new String[] { "-y", "localhost", "-z", "1" });
        nc.start();
        assertTrue(((String) answer()).startsWith("Unable to connect to proxy."));
        // Joins the worker thread after the dialog is answered, so the state fields are final when
        // asserted.
        nc.t.join();
        assertEquals(7, nc.tunnelState);
        assertEquals(6, nc.disconnectReason);
    }

    @Test
    public void clientProxyNotAllowedShowsErrorAndExits255() throws Exception {
        String out = output(dismissing(start("-D", "-y", "localhost", "-z", "1")));
        // With -D and a proxy, the message must be the last output before exit 255.
        assertTrue(out, out.contains("a client proxy is not allowed.\nexit 255"));
    }

    @Test
    public void proxyCredentialsTypedInDialogReachTheProxy() throws Exception {
        StringBuffer asked = new StringBuffer();
        try (ServerSocket proxy = proxy(asked)) {
            JavaNC nc = new JavaNC();
            // gw.example only appears in the CONNECT line the proxy receives; the test itself
            // never connects to it.
            nc.init(new String[] { "-h", "gw.example", "-u", "joe", "-f", cert(),
                    "-y", "localhost", "-z", "" + proxy.getLocalPort() });
            nc.start();
            answer("joe", "secret");
            nc.t.join();
        }
        // asked holds only requests with credentials, so this checks the retried CONNECT,
        // including its Host and Proxy-Authorization lines in that order.
        assertTrue(asked.toString(), asked.toString().contains("CONNECT gw.example:443 HTTP/1.1\n"
                + "Host: gw.example:443\nProxy-Authorization: Basic am9lOnNlY3JldA==\n"));
    }
}

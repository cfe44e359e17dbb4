/*
 * Answers proxy credential requests with a modal Swing dialog that holds a user-name field and a
 * password field, and logs each request at level 3. When the user presses OK it keeps the typed
 * values in the two fields that the getters expose afterwards. Cancelling or closing returns null
 * before any assignment, so both getters keep their earlier values.
 */
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class MyAuthenticator extends Authenticator {

    private String username = null;
    private String password = null;

    // asks the user for the credentials that the proxy wants
    protected PasswordAuthentication getPasswordAuthentication() {
        JTextField userField = new JTextField(20);
        JPasswordField passField = new JPasswordField(20);
        Object[] fields = { getRequestingHost() + " asks for a password ("
                + getRequestingPrompt() + ")", "User name:", userField,
                "Password:", passField };

        NCLogger.log(3, "ncui",
                "Proxy authentication asked by " + getRequestingHost());
        if (JOptionPane.showConfirmDialog(null, fields, "Network Connect",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return null;
        }
        username = userField.getText();
        // Keeps a String copy for getPassword; the PasswordAuthentication below gets a separate
        // char array from a second getPassword call.
        password = new String(passField.getPassword());
        return new PasswordAuthentication(username, passField.getPassword());
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

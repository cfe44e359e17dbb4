/*
 * Holds a message table and looks texts up by key, returning the caller's default when a key is
 * absent. When no table is supplied, it loads NCMessages.properties from the classpath root as
 * UTF-8. A read failure is logged at level 1 and leaves an empty table, so every lookup then
 * yields its default.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

class SecureLaunchNCLoader {

    private Properties messages;

    // messages null: the program's own, NCMessages.properties in the jar
    public SecureLaunchNCLoader(Properties messages) {
        if (messages == null) {
            messages = new Properties();
            try (InputStream in = SecureLaunchNCLoader.class
                    .getResourceAsStream("/NCMessages.properties")) {
                messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                NCLogger.log(1, "ncui", "Messages not loaded: " + e);
            }
        }
        this.messages = messages;
    }

    public String getUTF8Property(String key, String defaultValue) {
        return messages.getProperty(key, defaultValue);
    }
}

/**
 * Constant strings naming the client version and full release build.
 */
interface VersionInfo {
    public static final String version = "8.0";
    public static final String releaseInfo = "8.0-4-Build31475";
}

package velverix.core.config;

public class DebugConfig {
    /**
     * Events travel in a query string, so their JSON is URL-encoded.
     */
    public static boolean urlEncodeEvents = true;
}

package velverix.core.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests for the SDK's calls and images. The status of the last request is kept for
 * getResponseCode, 0 when nothing answered.
 */
public class HttpClient {
    private static final int TIMEOUT_MS = 15000;
    private int responseCode = 0;

    /**
     * The context is not needed for plain GET requests; callers pass their own.
     */
    public HttpClient(Context context) {
    }

    public int getResponseCode() {
        return responseCode;
    }

    private HttpURLConnection open(String url) throws Exception {
        responseCode = 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("GET");
        responseCode = connection.getResponseCode();
        return connection;
    }

    /**
     * Sends a GET of url followed by params and returns the body, or null on failure. Only GET is
     * used by the SDK's callers.
     */
    public String request(String url, String params, boolean get) {
        try {
            HttpURLConnection connection = open(url + params);
            try (InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The body stream of a GET, or null when the request failed or did not succeed.
     */
    public InputStream fetch(String url) {
        try {
            return open(url).getInputStream();
        } catch (Exception e) {
            return null;
        }
    }
}

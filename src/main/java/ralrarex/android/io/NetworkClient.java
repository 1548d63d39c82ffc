package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import ralrarex.android.util.PacketIO;
import ralrarex.net.ServerUrls;

/**
 * HTTP requests to the game's server. The system property horse.server, when set, replaces the
 * base address http://games.example/ of every URL.
 */
public final class NetworkClient {

    /** Base address the code's URLs start with. */
    private static final String BASE = "http://games.example/";

    /** Status of the last request: the HTTP status, or -1 after a failure to connect. */
    private static int status;
    /** Last requested URL, null before the first request. */
    private static String url;
    /** Stage the last request reached: 1 connecting, 2 sent, 3 answered, 4 read. */
    private static int stage;

    private NetworkClient() {
    }

    /**
     * GET (post false) or POST of body; returns the answer's body. Offline (ServerUrls.forceOffline
     * or not ServerUrls.enabled), a failed connection or a status other than 2xx throw IoException.
     */
    public static byte[] request(String address, byte[] body, boolean post) {
        url = address;
        stage = 1;
        status = -1;
        if (ServerUrls.forceOffline || !ServerUrls.enabled) {
            throw new IoException("offline");
        }
        String server = System.getProperty("horse.server");
        if (server != null && address.startsWith(BASE)) {
            address = server + address.substring(BASE.length());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
            stage = 2;
            int code = connection.getResponseCode();
            stage = 3;
            if (code / 100 != 2) {
                status = code;
                throw new IoException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            byte[] answer = PacketIO.readAll(in);
            in.close();
            status = code;
            stage = 4;
            return answer;
        } catch (IOException e) {
            throw new IoException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Status of the last request; -1 after a failure to connect. */
    public static int getStatus() {
        return status;
    }

    /** Last requested URL, or null. */
    public static String getUrl() {
        return url;
    }

    /** Stage the last request reached (0 none, 1 connecting, 2 sent, 3 answered, 4 read). */
    public static int getStage() {
        return stage;
    }
}

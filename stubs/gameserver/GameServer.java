/*
 * Stand-in for the game's server (files/gm82/ under the code's base address), for runs and tests on this
 * machine only: a JDK HttpServer on 127.0.0.1. save.php stores what BackupSendForm uploads, chunk by chunk
 * (file and index from the query, the chunk as the body), and answers OK; any other save.php request (the
 * download that no screen reaches) gets NG. regist.php, the licence check that GameState.fetchSave asks for,
 * always refuses. Point the game at it with the setting horse.server = url().
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GameServer
{
    private final HttpServer server;
    /** Uploaded chunks by file name ("info", "save") and chunk index. */
    private final Map<String, TreeMap<Integer, byte[]>> files = new HashMap<String, TreeMap<Integer, byte[]>>();
    /** When set, save.php answers every request with a server error. */
    public volatile boolean failing;

    /** Starts the server on 127.0.0.1 at the given port (0 = any free port). */
    public GameServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/gm82/save.php", this::save);
        server.createContext("/files/gm82/regist.php", e -> answer(e, 200, "NG".getBytes()));
        server.start();
    }

    /** The base address that replaces the code's http://games.example/. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The chunks of an uploaded file joined in index order, or null when none came. */
    public synchronized byte[] uploaded(String file)
    {
        TreeMap<Integer, byte[]> chunks = files.get(file);
        if (chunks == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks.values()) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    private void save(HttpExchange e) throws IOException
    {
        Map<String, String> q = query(e.getRequestURI().getRawQuery());
        byte[] body = e.getRequestBody().readAllBytes();
        if (failing || !q.containsKey("file")) {
            answer(e, failing ? 500 : 200, "NG".getBytes());
            return;
        }
        synchronized (this) {
            files.computeIfAbsent(q.get("file"), k -> new TreeMap<Integer, byte[]>())
                .put(Integer.parseInt(q.get("index")), body);
        }
        answer(e, 200, "OK".getBytes());
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return q;
    }

    private static void answer(HttpExchange e, int status, byte[] body) throws IOException
    {
        e.sendResponseHeaders(status, body.length);
        OutputStream out = e.getResponseBody();
        out.write(body);
        out.close();
    }
}

/*
 * Stand-in for the caregiver API server, which can't be had here: a small HTTP server on 127.0.0.1
 * serving the two GETs the app makes. It reads its token, inbox items and active emergencies from a
 * JSON data file again on each request, so a run can change them while the app runs, and answers 401
 * unless the request carries "Authorization: Bearer <token>".
 */
package caregiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaregiverApiServer {
    private final HttpServer server;
    private final Path dataFile;

    /** Starts serving the data file on the port, or on a free one for port 0. */
    public CaregiverApiServer(Path dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/caregiver/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (!("Bearer " + data.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "{\"error\":\"unauthorized\"}";
            } else if (path.equals("/api/v1/caregiver/emergencies/active")) {
                status = 200;
                body = data.optJSONArray("emergencies").toString();
            } else if (path.equals("/api/v1/caregiver/inbox") && query != null && query.startsWith("after_seq=")) {
                long afterSeq = Long.parseLong(query.substring("after_seq=".length()));
                JSONArray inbox = data.getJSONArray("inbox");
                JSONArray newer = new JSONArray();
                for (int i = 0; i < inbox.length(); i++) {
                    if (inbox.getJSONObject(i).getLong("inbox_seq") > afterSeq) {
                        newer.put(inbox.getJSONObject(i));
                    }
                }
                status = 200;
                body = newer.toString();
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (Exception e) {
            status = 500;
            body = JSONObject.quote(String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the resumable upload session endpoint of Google's upload service: each path is a session.
// java stubs/upload/UploadServer.java PORT [KEEP_AT_MOST_BYTES_OF_EACH_PUT [REQUEST_NUMBER_KEPT_BUT_ANSWERED_503]]
package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {
    private final Map<String, ByteArrayOutputStream> _sessions = new HashMap<>();
    private final HttpServer _server;
    private final int _keepAtMost;
    private final int _failingRequest;
    private int _requests;

    public UploadServer(int port, int keepAtMost, int failingRequest) throws IOException {
        _keepAtMost = keepAtMost;
        _failingRequest = failingRequest;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public static void main(String[] args) throws IOException {
        new UploadServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : Integer.MAX_VALUE,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        // Any path becomes a session on its first request, whereas the real service knows a
        // session only after an initiating request creates it.
        final ByteArrayOutputStream held = _sessions.computeIfAbsent(exchange.getRequestURI().getPath(), path -> new ByteArrayOutputStream());
        final String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        int status = 200;
        if (contentRange != null) {
            final String[] parts = contentRange.substring(6).split("[-/]");
            if (!parts[0].equals("*")) {
                final int kept = Math.min(body.length, _keepAtMost);
                final int alreadyHeld = (int) (held.size() - Long.parseLong(parts[0]));
                if (alreadyHeld >= 0 && alreadyHeld < kept) {
                    held.write(body, alreadyHeld, kept - alreadyHeld);
                }
            }
            // On completion this always answers 201, whereas the real service may answer 200 or
            // 201.
            status = held.size() == Long.parseLong(parts[parts.length - 1]) ? 201 : 308;
            if (status == 308 && held.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (held.size() - 1));
            }
        }
        if (++_requests == _failingRequest) {
            status = 503;
        }
        System.out.println(exchange.getRequestMethod() + " " + contentRange + " -> " + status);
        exchange.sendResponseHeaders(status, status == 200 ? held.size() : -1);
        if (status == 200) {
            held.writeTo(exchange.getResponseBody());
        }
        exchange.close();
    }
}

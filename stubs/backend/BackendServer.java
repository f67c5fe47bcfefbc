// Stand-in for the app's backend, a server this project cannot have: a small HTTP server on this
// machine (JDK only) that answers the calls the app makes. The org settings, organization details
// and bottom tabs come from the files in data/; what the app sends (logout, push token, notices,
// uploaded files) is kept in memory, uploads are served back under /files/, and each request is printed.
// Run from the project folder: java stubs/backend/BackendServer.java [port] (default 8089).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private final Path data;
    private final int port;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> notices = new ArrayList<>();
    private volatile String pushToken;

    BackendServer(Path data, int port) {
        this.data = data;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new BackendServer(Path.of("stubs/backend/data"), port).start();
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}");
            }
        });
        server.start();
        System.out.println("backend on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + path + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                + (body.length > 0 && body.length < 2000 ? " " + new String(body, StandardCharsets.UTF_8) : " (" + body.length + " bytes)"));
        String route = method + " " + path;
        switch (route) {
            case "GET /api/org/settings":
                send(exchange, 200, Files.readString(data.resolve("org-settings.json")));
                return;
            case "GET /api/bottom-tabs":
                send(exchange, 200, Files.readString(data.resolve("bottom-tabs.json")));
                return;
            case "GET /api/organization":
                send(exchange, 200, Files.readString(data.resolve("organization.json")));
                return;
            case "POST /api/logout":
                send(exchange, 200, "{\"status\":\"logged_out\"}");
                return;
            case "POST /api/fcm-token":
                pushToken = new String(body, StandardCharsets.UTF_8);
                send(exchange, 200, "{\"status\":\"saved\"}");
                return;
            case "POST /api/notices":
                synchronized (notices) {
                    notices.add(new String(body, StandardCharsets.UTF_8));
                    send(exchange, 200, "{\"id\":" + notices.size() + "}");
                }
                return;
            case "POST /api/files":
                String name = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                send(exchange, 200, "{\"url\":\"http://localhost:" + port + "/files/" + name + "\"}");
                return;
            default:
        }
        if (method.equals("GET") && path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            byte[] file = files.get(name);
            if (file == null && Files.isRegularFile(data.resolve(name))) file = Files.readAllBytes(data.resolve(name));
            if (file == null) {
                send(exchange, 404, "{\"error\":\"no such file\"}");
                return;
            }
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        send(exchange, 404, "{\"error\":\"no such call\"}");
    }

    /** Keeps the one file of a multipart upload under its file name, which it returns. */
    private String upload(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerStart = text.indexOf(boundary) + boundary.length();
        int headerEnd = text.indexOf("\r\n\r\n", headerStart);
        String headers = text.substring(headerStart, headerEnd);
        int nameStart = headers.indexOf("filename=\"") + "filename=\"".length();
        String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
        int end = text.indexOf("\r\n" + boundary, headerEnd);
        files.put(name, text.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        return name;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

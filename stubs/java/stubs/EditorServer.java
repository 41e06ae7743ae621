// Stand-in for the app's document-editing backend: a small HTTP server on 127.0.0.1.
//   POST /wps/v1/3rd/file/getUrl  (form: ossFileUrl, _w_userid)
//        -> {"code":0,"msg":"ok","redirect_url":"http://127.0.0.1:<port>/editor?file=...&user=..."}
//           or code 1 with an empty redirect_url when ossFileUrl is missing.
//   GET  /editor?file=...&user=...  -> a tiny HTML page naming the file. The online Word editor it
//        stands for is a renderer and is not rebuilt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditorServer {

    private final HttpServer server;
    private final ExecutorService executor;

    private EditorServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static EditorServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "editor-stand-in");
            t.setDaemon(true);
            return t;
        });
        EditorServer editor = new EditorServer(http, executor);
        http.createContext("/wps/v1/3rd/file/getUrl", editor::getUrl);
        http.createContext("/editor", editor::editor);
        http.createContext("/", ex -> {
            send(ex, 404, "text/plain; charset=utf-8", "Not Found");
            ex.close();
        });
        http.setExecutor(executor);
        http.start();
        return editor;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void getUrl(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", "Method Not Allowed");
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String file = form.getOrDefault("ossFileUrl", "");
            String user = form.getOrDefault("_w_userid", "");
            String json;
            if (file.isEmpty()) {
                json = json(1, "ossFileUrl is missing", "");
            } else {
                String url = "http://127.0.0.1:" + port() + "/editor?file=" + URLEncoder.encode(file, StandardCharsets.UTF_8)
                        + "&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8);
                json = json(0, "ok", url);
            }
            send(ex, 200, "application/json; charset=utf-8", json);
        } finally {
            ex.close();
        }
    }

    private void editor(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String file = query.getOrDefault("file", "");
            if (!ex.getRequestMethod().equals("GET") || file.isEmpty()) {
                send(ex, 400, "text/plain; charset=utf-8", "Bad Request");
                return;
            }
            String name = html(file.substring(file.lastIndexOf('/') + 1));
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>"
                    + "<body><h1>" + name + "</h1><p>" + html(file) + "</p><p>" + html(query.getOrDefault("user", ""))
                    + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String json(int code, String msg, String redirectUrl) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"redirect_url\":" + quote(redirectUrl) + "}";
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the Aliyun OSS object storage service, which can't be had here: a small HTTP server
// on 127.0.0.1 that keeps one bucket's objects as files under a folder (key "a/b.docx" is the file
// <root>/a/b.docx) and answers what the Aliyun OSS Android SDK sends for an IP endpoint, path-style
// /<bucket>/<key>: list by prefix (paged by marker and max-keys), put, get, delete, and presigned
// GETs, refused once their Expires is past. Signatures are not checked and no CRC64 is sent.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OssServer {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final String bucket;
    private volatile Path root;

    private OssServer(int port, String bucket, File root) throws IOException {
        this.bucket = bucket;
        setRoot(root);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static OssServer start(int port, String bucket, File root) throws IOException {
        return new OssServer(port, bucket, root);
    }

    /** Serves the bucket from another folder from now on. */
    public void setRoot(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    /** Whether the bucket holds an object under the key. */
    public boolean has(String key) {
        Path file = root.resolve(key).normalize();
        return file.startsWith(root) && Files.isRegularFile(file);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            int slash = path.indexOf('/');
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Path file = root.resolve(key).normalize();
            String method = ex.getRequestMethod();
            if (!(slash < 0 ? path : path.substring(0, slash)).equals(bucket)) {
                error(ex, 404, "NoSuchBucket");
            } else if (query.containsKey("Expires")
                    && Long.parseLong(query.get("Expires")) < System.currentTimeMillis() / 1000) {
                error(ex, 403, "AccessDenied");
            } else if (!file.startsWith(root)) {
                error(ex, 400, "InvalidObjectName");
            } else if (key.isEmpty()) {
                list(ex, query);
            } else if (method.equals("PUT")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                ex.getResponseHeaders().set("ETag", etag(body));
                send(ex, 200, null);
            } else if (method.equals("DELETE")) {
                Files.deleteIfExists(file);
                send(ex, 204, null);
            } else if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                ex.getResponseHeaders().set("ETag", etag(body));
                send(ex, 200, body);
            } else {
                error(ex, 404, "NoSuchKey");
            }
        } finally {
            ex.close();
        }
    }

    /** Keys under the prefix after the marker, sorted as strings, at most max-keys of them. */
    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        // The delimiter parameter is ignored, so keys in subfolders come back in full and no
        // CommonPrefixes are sent. OSS, by contrast, groups such keys under CommonPrefixes when a
        // delimiter is given.
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        int max = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        List<String> keys;
        try (Stream<Path> walk = Files.walk(root)) {
            keys = walk.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(k -> k.startsWith(prefix) && k.compareTo(marker) > 0)
                    .sorted().collect(Collectors.toList());
        }
        boolean truncated = keys.size() > max;
        keys = keys.subList(0, Math.min(max, keys.size()));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult>")
                .append(tag("Name", bucket)).append(tag("Prefix", prefix)).append(tag("Marker", marker))
                .append(tag("MaxKeys", "" + max)).append(tag("IsTruncated", "" + truncated));
        if (truncated) {
            xml.append(tag("NextMarker", keys.get(keys.size() - 1)));
        }
        for (String key : keys) {
            Path file = root.resolve(key);
            xml.append("<Contents>").append(tag("Key", key))
                    .append(tag("LastModified", DATE.format(Files.getLastModifiedTime(file).toInstant())))
                    .append(tag("ETag", etag(Files.readAllBytes(file)))).append(tag("Type", "Normal"))
                    .append(tag("Size", "" + Files.size(file))).append(tag("StorageClass", "Standard"))
                    .append("</Contents>");
        }
        send(ex, 200, xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error>" + tag("Code", code) + tag("Message", code)
                + "</Error>";
        send(ex, status, ex.getRequestMethod().equals("HEAD") ? null : xml.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
    }

    private static String etag(byte[] body) {
        try {
            return "\"" + new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)).toString(16) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + name + ">";
    }
}

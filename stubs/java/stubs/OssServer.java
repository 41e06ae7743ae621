// Stand-in for the Aliyun OSS object storage service, which can't be had here: a small HTTP server
// on 127.0.0.1 that keeps one bucket's objects as files in a folder (key "a/b.docx" is the file
// <root>/a/b.docx) and answers what the Aliyun OSS Android SDK sends for an IP endpoint:
//   GET    /<bucket>?prefix=&marker=&max-keys=&delimiter=   list (ListBucketResult XML)
//   PUT    /<bucket>/<key>                                  store the body
//   GET    /<bucket>/<key>, HEAD                            the object, or its headers only
//   DELETE /<bucket>/<key>                                  remove it (204, also when missing)
// and presigned GET/HEAD URLs (?Expires=&OSSAccessKeyId=&Signature=), refused once Expires is past.
// Signatures are not checked and no CRC64 header is sent.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class OssServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final String bucket;
    private volatile Path root;

    private OssServer(HttpServer server, ExecutorService executor, String bucket, File root) {
        this.server = server;
        this.executor = executor;
        this.bucket = bucket;
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    public static OssServer start(int port, String bucket, File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "oss-stand-in");
            t.setDaemon(true);
            return t;
        });
        OssServer oss = new OssServer(http, executor, bucket, root);
        http.createContext("/", oss::handle);
        http.setExecutor(executor);
        http.start();
        return oss;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String bucket() {
        return bucket;
    }

    /** Serves the bucket from another folder from now on. */
    public void setRoot(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String name = path.startsWith("/") ? path.substring(1) : path;
            int slash = name.indexOf('/');
            String key = slash < 0 ? "" : name.substring(slash + 1);
            name = slash < 0 ? name : name.substring(0, slash);

            if (!name.equals(bucket)) {
                error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
            } else if (query.containsKey("Expires") && expired(query.get("Expires"))) {
                error(ex, 403, "AccessDenied", "Request has expired.");
            } else if (key.isEmpty()) {
                if (method.equals("GET")) {
                    list(ex, query);
                } else {
                    error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
            } else {
                Path file = fileOf(key);
                if (file == null) {
                    error(ex, 400, "InvalidObjectName", "The specified object name is not valid.");
                } else if (method.equals("PUT")) {
                    put(ex, file);
                } else if (method.equals("GET") || method.equals("HEAD")) {
                    get(ex, file, method.equals("HEAD"));
                } else if (method.equals("DELETE")) {
                    Files.deleteIfExists(file);
                    send(ex, 204, null, null);
                } else {
                    error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
            }
        } catch (RuntimeException | IOException e) {
            error(ex, 500, "InternalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        String delimiter = query.getOrDefault("delimiter", "");
        int maxKeys;
        try {
            maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        } catch (NumberFormatException e) {
            maxKeys = -1;
        }
        if (maxKeys < 0 || maxKeys > 1000) {
            error(ex, 400, "InvalidArgument", "max-keys must be between 0 and 1000.");
            return;
        }
        // Keys sorted as strings; under a delimiter, keys sharing a folder fold into one prefix.
        Path base = root;
        TreeSet<String> entries = new TreeSet<>();
        Map<String, Path> files = new HashMap<>();
        if (Files.isDirectory(base)) {
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile).forEach(p -> {
                    String key = base.relativize(p).toString().replace(File.separatorChar, '/');
                    if (!key.startsWith(prefix) || key.compareTo(marker) <= 0) {
                        return;
                    }
                    int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
                    if (cut >= 0) {
                        entries.add(key.substring(0, cut + delimiter.length()));
                    } else {
                        entries.add(key);
                        files.put(key, p);
                    }
                });
            }
        }
        List<String> page = new ArrayList<>();
        for (String entry : entries) {
            if (page.size() == maxKeys) {
                break;
            }
            page.add(entry);
        }
        boolean truncated = page.size() < entries.size();

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        xml.append(tag("Name", bucket)).append(tag("Prefix", prefix)).append(tag("Marker", marker))
                .append(tag("MaxKeys", String.valueOf(maxKeys)));
        if (!delimiter.isEmpty()) {
            xml.append(tag("Delimiter", delimiter));
        }
        xml.append(tag("IsTruncated", String.valueOf(truncated)));
        if (truncated) {
            xml.append(tag("NextMarker", page.get(page.size() - 1)));
        }
        for (String entry : page) {
            Path p = files.get(entry);
            if (p == null) {
                xml.append("<CommonPrefixes>").append(tag("Prefix", entry)).append("</CommonPrefixes>");
                continue;
            }
            xml.append("<Contents>").append(tag("Key", entry))
                    .append(tag("LastModified", isoDate(Files.getLastModifiedTime(p).toMillis())))
                    .append(tag("ETag", etag(Files.readAllBytes(p))))
                    .append(tag("Type", "Normal"))
                    .append(tag("Size", String.valueOf(Files.size(p))))
                    .append(tag("StorageClass", "Standard"))
                    .append("</Contents>");
        }
        xml.append("</ListBucketResult>");
        send(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void put(HttpExchange ex, Path file) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        // Keys are files and folders, so "a" and "a/b" can't both be objects here.
        try {
            Files.createDirectories(file.getParent());
        } catch (FileAlreadyExistsException e) {
            error(ex, 409, "ObjectNameConflict", "A parent of this key is an object.");
            return;
        }
        if (Files.isDirectory(file)) {
            error(ex, 409, "ObjectNameConflict", "Other objects have this key as their folder.");
            return;
        }
        Files.write(file, body);
        ex.getResponseHeaders().set("ETag", etag(body));
        send(ex, 200, null, null);
    }

    private void get(HttpExchange ex, Path file, boolean head) throws IOException {
        if (!Files.isRegularFile(file)) {
            if (head) {
                send(ex, 404, null, null);
            } else {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            }
            return;
        }
        byte[] body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("ETag", etag(body));
        ex.getResponseHeaders().set("Last-Modified", httpDate(Files.getLastModifiedTime(file).toMillis()));
        ex.getResponseHeaders().set("x-oss-object-type", "Normal");
        if (head) {
            ex.getResponseHeaders().set("Content-Type", contentType(file));
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            send(ex, 200, null, null);
        } else {
            send(ex, 200, contentType(file), body);
        }
    }

    /** The file of a key, or null when the key would leave the folder or has empty segments. */
    private Path fileOf(String key) {
        for (String segment : key.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return null;
            }
        }
        Path file = root.resolve(key).normalize();
        return file.startsWith(root) ? file : null;
    }

    private static boolean expired(String expires) {
        try {
            return Long.parseLong(expires) < System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>" + tag("Code", code) + tag("Message", message)
                + tag("RequestId", requestId(ex)) + tag("HostId", "127.0.0.1") + "</Error>";
        if (ex.getRequestMethod().equals("HEAD")) {
            send(ex, status, null, null);
        } else {
            send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        requestId(ex);
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String requestId(HttpExchange ex) {
        String id = ex.getResponseHeaders().getFirst("x-oss-request-id");
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            ex.getResponseHeaders().set("x-oss-request-id", id);
        }
        return id;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.US);
        if (name.endsWith(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (name.endsWith(".doc")) {
            return "application/msword";
        }
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess == null ? "application/octet-stream" : guess;
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String tag(String name, String text) {
        StringBuilder out = new StringBuilder("<").append(name).append('>');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.append("</").append(name).append('>').toString();
    }
}

// Stand-in for the app's document-editing backend: a small HTTP server on 127.0.0.1.
// POST /wps/v1/3rd/file/getUrl with the form fields ossFileUrl and _w_userid answers the JSON the
// app reads into BodyBean: code 0 and, as redirect_url, this server's editor address of that file
// and user; code 1 and no address when ossFileUrl is missing; status 404 and a plain-text body when
// the bucket holds no such file. GET /editor answers a plain page
// naming the file: the online Word editor it stands for is a renderer and is not rebuilt.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class EditorServer {

    public static void start(int port, OssServer oss) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wps/v1/3rd/file/getUrl", ex -> {
            Map<String, String> form = OssServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String file = form.getOrDefault("ossFileUrl", "");
            if (!file.isEmpty() && !oss.has(file)) {
                OssServer.send(ex, 404, ("no such file: " + file).getBytes(StandardCharsets.UTF_8));
                ex.close();
                return;
            }
            String json = file.isEmpty()
                    ? "{\"code\":1,\"msg\":\"ossFileUrl is missing\",\"redirect_url\":\"\"}"
                    : "{\"code\":0,\"msg\":\"ok\",\"redirect_url\":\"http://127.0.0.1:" + port + "/editor?file="
                    + URLEncoder.encode(file, StandardCharsets.UTF_8) + "&user="
                    + URLEncoder.encode(form.getOrDefault("_w_userid", ""), StandardCharsets.UTF_8) + "\"}";
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            OssServer.send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.createContext("/editor", ex -> {
            String file = OssServer.query(ex.getRequestURI().getRawQuery()).getOrDefault("file", "")
                    .replace("&", "&amp;").replace("<", "&lt;");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            OssServer.send(ex, 200, ("<html><body><h1>" + file + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
    }
}

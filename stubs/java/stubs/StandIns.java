// Starts the stand-ins of the app's outside servers: the Aliyun OSS bucket (OssServer) and the
// document-editing backend (EditorServer), both on 127.0.0.1. The one place the start command and
// the tests use. Each call copies the sample data (stubs/data, relative to the working directory)
// into a fresh temporary folder and serves the bucket from it, so each caller starts from the
// sample data; the servers themselves are started once per JVM.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class StandIns {

    private static final Path DATA = Paths.get("stubs", "data");

    private static OssServer oss;
    private static EditorServer editor;
    private static Path folder;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folder)));
    }

    /**
     * @param ossEndpoint the app's oss_endpoint, e.g. http://127.0.0.1:18801
     * @param bucket      the bucket the app uses, e.g. word-templates
     * @param getUrl      the app's get_url, e.g. http://127.0.0.1:18802/wps/v1/3rd/file/getUrl
     */
    public static synchronized void start(String ossEndpoint, String bucket, String getUrl) {
        int ossPort = portOf(ossEndpoint);
        int editorPort = portOf(getUrl);
        if (!Files.isDirectory(DATA)) {
            throw new IllegalStateException("no sample data at " + DATA.toAbsolutePath());
        }
        Path fresh = null;
        try {
            fresh = Files.createTempDirectory("oss-stand-in");
            copy(DATA, fresh);
            if (oss != null && (oss.port() != ossPort || !oss.bucket().equals(bucket))) {
                oss.stop();
                oss = null;
            }
            if (oss == null) {
                oss = OssServer.start(ossPort, bucket, fresh.toFile());
            } else {
                oss.setRoot(fresh.toFile());
            }
            delete(folder);
            folder = fresh;
            if (editor != null && editor.port() != editorPort) {
                editor.stop();
                editor = null;
            }
            if (editor == null) {
                editor = EditorServer.start(editorPort);
            }
        } catch (IOException e) {
            if (fresh != null && !fresh.equals(folder)) {
                delete(fresh);
            }
            throw new UncheckedIOException(e);
        }
    }

    private static int portOf(String url) {
        int port = URI.create(url).getPort();
        if (port < 0) {
            throw new IllegalArgumentException("no port in " + url);
        }
        return port;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    private static synchronized void delete(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // A leftover temporary folder is harmless.
        }
    }
}

// Starts the stand-ins of the app's outside servers on 127.0.0.1, on the ports of the settings it
// is given (the app's own string resources): the object storage (OssServer) and the
// document-editing backend (EditorServer). The one place the start command and the tests use:
// each call serves a fresh copy of the sample data in stubs/data, made under target/ (both
// relative to the working directory, the project root under Maven).
package stubs;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class StandIns {

    private static OssServer oss;

    public static synchronized void start(String ossEndpoint, String bucket, String getUrl) throws IOException {
        Path data = Paths.get("stubs", "data");
        Path copy = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "oss");
        try (Stream<Path> walk = Files.walk(data)) {
            for (Path from : (Iterable<Path>) walk::iterator) {
                Path to = copy.resolve(data.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        if (oss == null) {
            oss = OssServer.start(URI.create(ossEndpoint).getPort(), bucket, copy.toFile());
            EditorServer.start(URI.create(getUrl).getPort(), oss);
        } else {
            oss.setRoot(copy.toFile());
        }
    }
}

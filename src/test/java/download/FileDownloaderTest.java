package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Relay file download: the receiver fetches a file the sender uploaded, continuing a partial one. */
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final byte[] body = "0123456789abcdefghij".getBytes();
    private final List<String> ranges = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/uploads/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = body.length - 1;
            if (range != null) {
                ranges.add(range);
                String[] parts = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty()) {
                    to = Integer.parseInt(parts[1]);
                }
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, to - from + 1);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/uploads/photo.jpg";
    }

    @Test
    public void downloadsUnderTheUrlsFileName() throws Exception {
        File dir = folder.newFolder("rx");
        new FileDownloader(url(), dir.getPath(), true, null, message -> null).start();
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "photo.jpg").toPath()));
        assertEquals("bytes=0-19", ranges.get(0));
    }

    @Test
    public void resumesAPartialFile() throws Exception {
        File dir = folder.newFolder("rx");
        Files.write(new File(dir, "photo.jpg").toPath(), "0123456".getBytes());
        new FileDownloader(url(), dir.getPath(), true, null, message -> null).start();
        assertEquals("bytes=7-19", ranges.get(0));
        assertTrue(new String(Files.readAllBytes(new File(dir, "photo.jpg").toPath())).equals(new String(body)));
    }

    @Test
    public void aNewDownloadReplacesAnOldFileOfTheSameName() throws Exception {
        File dir = folder.newFolder("rx");
        Files.write(new File(dir, "photo.jpg").toPath(), "0123456".getBytes());
        new FileDownloader(url(), dir.getPath(), false, null, message -> null).start();
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "photo.jpg").toPath()));
    }

    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}

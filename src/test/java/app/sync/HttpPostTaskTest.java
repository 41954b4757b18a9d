package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Form POST to the server and the answer handed back on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpPostTaskTest {
    private HttpServer server;
    private final AtomicReference<String> requestBody = new AtomicReference<>();

    private String serve(int status, String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/T/auth.php";
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private final AtomicReference<HttpPostTask> done = new AtomicReference<>();

    private HttpPostTask run(HttpPostTask task) throws Exception {
        task.start();
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task;
    }

    @Test
    public void postsEncodedFormAndHandsTheBodyToTheListener() throws Exception {
        HttpPostTask task = new HttpPostTask(serve(200, "{\"success\":1}"), done::set);
        task.addParam("email", "a+b@example.org");
        run(task);

        assertSame(task, done.get());
        assertFalse(task.failed);
        assertEquals("{\"success\":1}", task.result);
        assertEquals("email=a%2Bb%40example.org", requestBody.get());
    }

    @Test
    public void aServerErrorMarksTheTaskFailed() throws Exception {
        HttpPostTask task = run(new HttpPostTask(serve(500, "oops"), done::set));
        assertSame(task, done.get());
        assertTrue(task.failed);
        assertEquals("", task.result);
    }
}

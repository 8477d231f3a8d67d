package in.quamenia.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-in server (stubs/server) once per test JVM as its own process on ports 80 and
 * 443, and stops it when the JVM ends. Also waits for the app's network answers, and gives the
 * APIs that a screen's apiService is swapped for to reach its error paths.
 */
public final class TestServer {
    private static final String STARTED = "stubserver.started";

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process server = new ProcessBuilder(java, "stubs/server/StubServer.java", "80", "443",
                "target/stub-server/server.p12").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("StubServer ready")) {
            System.out.println("[server] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in server did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the pipe empty
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        System.setProperty(STARTED, "yes");
    }

    /** Idles the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for the condition");
    }

    /** Every call fails as a dropped connection does: an IOException without a message. */
    public static YouTubeInterface failingApi() {
        return api(chain -> {
            throw new IOException();
        });
    }

    /** Every call reaches the server at a path it doesn't know: HTTP 404 and no body. */
    public static YouTubeInterface erroringApi() {
        return api(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().encodedPath("/missing").build()).build()));
    }

    private static YouTubeInterface api(Interceptor interceptor) {
        return YouTubeClient.getClient().newBuilder()
                .client(new OkHttpClient.Builder().addInterceptor(interceptor).build())
                .build().create(YouTubeInterface.class);
    }
}

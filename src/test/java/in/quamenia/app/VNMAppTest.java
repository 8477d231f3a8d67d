/*
 * Runs the app's crash handling in a child JVM (the nested Crash class, run through JUnitCore) and
 * checks three things from the parent. The child must end with status 10, and the offline crash
 * must have reached the handler installed before the app. The online crash must appear in the
 * server's error log. The parent builds the child's command from its own java.home, class path and
 * selected system properties. A per-run id links the child's output and the server's records to
 * this run. Crash throws first with no mobile network and then with a connected one.
 */
package in.quamenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The crash handler ends the process, so the app runs in a JVM of its own (Crash below, with the
 * surefire JVM's class path and settings) and this test reads its exit status and output.
 */
public class VNMAppTest {

    @Test
    public void crashIsReportedThenTheProcessEndsWith10AndOfflineGoesToThePreviousHandler() throws Exception {
        TestServer.start();
        // nanoTime makes the id unique to this run, so error records from earlier runs that the
        // server still holds cannot match.
        String id = "crash-" + System.nanoTime();
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dcrash.id=" + id));
        // These properties are copied so that the child chooses Robolectric's jars the same way
        // and reaches the test server by host name and over TLS as the parent does.
        for (String p : new String[]{"robolectric.usePreinstrumentedJars", "jdk.net.hosts.file",
                "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            command.add("-D" + p + "=" + System.getProperty(p));
        }
        command.add(Crash.class.getName());
        // stderr is merged into stdout, so the single stream read below carries everything the
        // child printed.
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = child.getInputStream();
        byte[] buffer = new byte[8192];
        // The pipe is drained to end of stream before waitFor, so the child can never block on a
        // full pipe buffer.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String output = out.toString("UTF-8");
        // The child's whole output is the failure message, so a wrong exit status shows what
        // happened.
        assertEquals(output, 10, child.waitFor());
        assertTrue(output, output.contains("previous handler: offline " + id));

        String answer;
        // With the delimiter "\\A", the Scanner returns the entire response as one token.
        try (Scanner s = new Scanner(new URL("http://test.media-portal.example/admin/cgi-bin/webservices/logErrors.php")
                .openStream(), "UTF-8").useDelimiter("\\A")) {
            answer = s.next();
        }
        // The answer is a JSON object whose "errors" member is a list; Gson maps each entry to a
        // string-convertible object.
        List<?> errors = (List<?>) new Gson().fromJson(answer, Map.class).get("errors");
        String report = null;
        for (Object error : errors) {
            // No entry may contain the offline crash, and the entry holding the online id is kept
            // as the report.
            assertFalse(String.valueOf(error).contains("offline " + id));
            if (String.valueOf(error).contains("online " + id)) {
                report = String.valueOf(error);
            }
        }
        // The report must hold the message, a trace headed by the exception with a frame from
        // Crash, the device fields, and an SDK value of 35.
        for (String line : new String[]{"Exception message: online " + id, "STACK TRACE: \njava.lang.IllegalStateException: online " + id,
                "at " + Crash.class.getName(), "Brand: ", "Model: ", "----- FIRMWARE ----- ", "SDK: 35", "Release: "}) {
            assertTrue(report, report.contains(line));
        }
    }

    /**
     * The app's process: the host's own handler is in place before the app starts and, as Android's
     * does, ends the process (the offline crash is let through so that the online one can follow).
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Crash {
        /**
         * Stands in place of the host's default handler. A crash whose message starts with
         * "offline" is only printed, so that thread dies and the test goes on. Any other crash
         * prints and exits with 1, so status 10 means the process ended before this handler's
         * exit.
         */
        public static void main(String[] args) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.out.println("previous handler: " + e.getMessage());
                if (!e.getMessage().startsWith("offline")) {
                    System.exit(1);
                }
            });
            // JUnitCore.main runs crash() under Robolectric and itself exits with 0 or 1 once the
            // tests end.
            JUnitCore.main(Crash.class.getName());
        }

        @Test
        public void crash() throws Exception {
            String id = System.getProperty("crash.id");
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null NetworkInfo for the mobile type makes the device look offline to the app.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            // join waits until the offline crash has been handled before the network is switched
            // on.
            throwOnAThread("offline " + id).join();

            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // a crash of the main thread, whose looper runs no more
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("online " + id));
            // Keeps crash() from returning, and JUnitCore from exiting, for 20 seconds, so the
            // reporting and the process exit can happen first.
            Thread.sleep(20000);
        }

        /**
         * The thread's exception is uncaught, so it goes to the default handler in place at that
         * moment.
         */
        private static Thread throwOnAThread(final String message) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(message);
            });
            thread.start();
            return thread;
        }
    }
}

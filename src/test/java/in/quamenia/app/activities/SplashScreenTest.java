/*
 * Drives the splash screen under Robolectric with real wall-clock waits, checking that it hands
 * over to the main screen only after its delay and that leaving and coming back starts that delay
 * again. Each test polls in a loop: it sleeps 20 ms, idles the main looper so posted work runs,
 * and asks the application shadow for the next started activity. It gives up after 10 seconds,
 * then checks that at least 3 seconds have passed.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.fragments.VideosFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void splashOpensMainActivityAfterThreeSecondsAndHomeShowsVideos() throws Exception {
        long start = System.currentTimeMillis();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = null;
        // The loop stops as soon as an intent appears. If none comes within 10 seconds, next stays
        // null and the test fails at next.getComponent().
        while (next == null && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        TestServer.waitFor(() -> splash.get().isFinishing()); // finish() follows startActivity on the delay's thread

        // Builds the main screen from the very intent the splash sent, so any extras it carries
        // reach MainActivity. The check after it finds the videos list in the home frame.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.sub_content_frame) instanceof VideosFragment);
    }

    @Test
    public void leavingTheSplashStopsItsDelayAndComingBackStartsItAgain() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Pausing and stopping plays the user leaving the screen. After a wait longer than the
        // 3-second delay and a drained looper, the assertion checks that no activity was started.
        splash.pause().stop(); // Home
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Timing starts again at the return, so the 3-second check below measures a fresh delay
        // rather than what was left of the first one.
        long back = System.currentTimeMillis();
        splash.restart().resume();
        Intent next = null;
        while (next == null && System.currentTimeMillis() - back < 10000) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(System.currentTimeMillis() - back >= 3000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}

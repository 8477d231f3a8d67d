/*
 * Tests the home activity against the test server: the bottom bar, the showcases, the live banner,
 * the toolbar actions and the back key. launch runs before each test, starts the server, builds
 * MainActivity and waits until the live banner is visible, so every test begins with the live
 * check answered. tap and back idle the main looper, so fragment changes are committed before
 * screen() reads the fragment in sub_content_frame. started clicks a view and returns the intent
 * it launched, or null if none was launched.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.fragments.EventsTabFragment;
import in.quamenia.app.fragments.PlayListsFragment;
import in.quamenia.app.fragments.ProfileFragment;
import in.quamenia.app.fragments.VideosFragment;
import in.quamenia.app.notifications.NotificationListActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void launch() throws Exception {
        TestServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner becomes visible only after the live-video answer arrives; waitFor idles for
        // up to 20 seconds.
        TestServer.waitFor(() -> main.findViewById(R.id.live_banner).getVisibility() == View.VISIBLE);
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.sub_content_frame);
    }

    private void tap(String item) {
        // The bar's items are found by tags equal to their labels: Home, Playlists, Events and
        // Profile.
        main.spaceNavigationView.findViewWithTag(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // A full key press is sent, the down event and then the up event.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(View view) {
        view.performClick();
        // Takes the next started intent off Robolectric's queue, so each call sees only the intent
        // that this click launched.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void bottomBarSwitchesScreensAndLiveBannerAndToolbarOpenTheirScreens() throws Exception {
        assertTrue(screen() instanceof VideosFragment);
        // On first launch the home showcase is visible, and its OK button hides it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.showcase_home).getVisibility());
        main.findViewById(R.id.ok_home).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.showcase_home).getVisibility());

        tap("Playlists");
        assertTrue(screen() instanceof PlayListsFragment);
        tap("Events");
        assertTrue(screen() instanceof EventsTabFragment);
        tap("Profile");
        assertTrue(screen() instanceof ProfileFragment);
        assertTrue(main.spaceNavigationView.findViewWithTag("Profile").isSelected());
        tap("Home");
        assertTrue(screen() instanceof VideosFragment);

        assertEquals("LIVE: Morning news bulletin from the city desk",
                ((TextView) main.findViewById(R.id.live_title)).getText().toString());
        // The banner opens the video player with the live video's id and isLive set to "Y".
        Intent live = started(main.findViewById(R.id.live_banner));
        assertEquals(VideoPlayActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("mnLiveNow01", live.getStringExtra("videoId"));
        assertEquals("Y", live.getStringExtra("isLive"));

        assertEquals(SearchActivity.class.getName(),
                started(main.findViewById(R.id.main_action_search)).getComponent().getClassName());
        // The click target for notifications is the parent of the badge view.
        View bell = (View) main.findViewById(R.id.main_notification_badge).getParent();
        assertEquals(NotificationListActivity.class.getName(), started(bell).getComponent().getClassName());

        // All four permissions are granted first; with them in place the centre button shows the
        // chooser dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        main.findViewById(R.id.spaceCentreButton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What would you like to do?", shadowOf(chooser).getTitle().toString());
    }

    @Test
    public void backReturnsHomeShowcasesStayHiddenOnceAcknowledgedAndNoLiveVideoHidesTheBanner() throws Exception {
        // For each item, back returns to Home, moves the bar's selection to Home and leaves both
        // showcases hidden.
        for (String item : new String[]{"Playlists", "Events", "Profile"}) {
            tap(item);
            back();
            assertTrue(item, screen() instanceof VideosFragment);
            assertEquals(item, View.GONE, main.showcase_plist.getVisibility());
            assertEquals(item, View.GONE, main.showcase_event.getVisibility());
            assertTrue(item, main.spaceNavigationView.findViewWithTag("Home").isSelected());
            assertTrue(item, !main.spaceNavigationView.findViewWithTag(item).isSelected());
        }

        tap("Playlists");
        // The playlist showcase shows here, and once its OK is tapped it stays hidden on later
        // visits, as the events one does.
        assertEquals(View.VISIBLE, main.showcase_plist.getVisibility());
        main.ok_plist.performClick();
        assertEquals(View.GONE, main.showcase_plist.getVisibility());
        tap("Events");
        assertEquals(View.VISIBLE, main.showcase_event.getVisibility());
        main.ok_evnt.performClick();
        tap("Home");
        tap("Playlists");
        assertEquals(View.GONE, main.showcase_plist.getVisibility());
        tap("Events");
        assertEquals(View.GONE, main.showcase_event.getVisibility());

        main.findViewById(R.id.ok_home).performClick();
        // A fresh activity also keeps the home showcase hidden, so the acknowledgement outlives
        // the instance.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.showcase_home).getVisibility());

        // The stand-in channel has a live video; another channel has none.
        Map<String, String> params = main.getInitialParams();
        // Replacing the channel id in the initial params asks about a channel that has no live
        // video.
        params.put("channelId", "UCnoLiveChannel000000001");
        main.checkLiveVideoIsStreaming(params);
        // The banner becomes GONE once the answer arrives, and clicking it then starts nothing, so
        // started returns null.
        TestServer.waitFor(() -> main.findViewById(R.id.live_banner).getVisibility() == View.GONE);
        assertEquals(null, started(main.findViewById(R.id.live_banner)));

        // Back on the videos leaves the app.
        tap("Home");
        // Back on the Home screen finishes the activity instead of changing screens.
        back();
        assertTrue(main.isFinishing());
    }
}

/*
 * Tests the award list screen against the test server. The checks cover paging five posts at a
 * time, refreshing, HTTP and connection failures that offer a retry dialog, and a repeated stop at
 * the end of the list that must not request an extra page. Failures are caused by replacing the
 * activity's private apiService field through reflection with one of TestServer's failing APIs.
 * The saved API is put back just before Retry is tapped, so the retry reaches the real server.
 * pagesAndRefreshes and retryOnceShown are package-level helpers that the other category screen
 * tests reuse.
 */
package in.quamenia.app.activities;

import static in.quamenia.app.fragments.EventsTabFragmentTest.frames;
import static in.quamenia.app.fragments.EventsTabFragmentTest.rows;
import static in.quamenia.app.fragments.EventsTabFragmentTest.scrollToEnd;
import static in.quamenia.app.fragments.EventsTabFragmentTest.stopTwiceAtTheEnd;
import static in.quamenia.app.fragments.EventsTabFragmentTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AwardActivityTest {

    @Test
    public void listsAwardPostsFiveAtATimeAndRefreshStartsAgain() throws Exception {
        // The second title is the sixth post, that is the first row of the second page.
        pagesAndRefreshes(AwardActivity.class, "Award Events",
                "Environment Excellence Award goes to the river volunteers",
                "Heritage walk group wins the clean city award");
    }

    @Test
    public void anHttpErrorOnRefreshStopsTheSpinnerAndRetryLoadsTheList() throws Exception {
        TestServer.start();
        AwardActivity activity = Robolectric.buildActivity(AwardActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.video_container);
        // The first page gives exactly five rows.
        TestServer.waitFor(() -> rows(list) == 5);
        // The screen's own API is kept so that retryOnceShown can restore it before Retry.
        Object api = ReflectionHelpers.getField(activity, "apiService");
        // erroringApi rewrites every path to one the server does not know, so the refresh gets a
        // 404 with no body.
        ReflectionHelpers.setField(activity, "apiService", TestServer.erroringApi());
        // The spinner is switched on by hand as a pull would, so the assertion below shows that
        // the error path switched it off.
        swipe.setRefreshing(true);
        activity.onRefresh();
        retryOnceShown(activity, api);
        assertFalse(swipe.isRefreshing());
        // After Retry the list holds the first five posts again, led by the first award post.
        TestServer.waitFor(() -> rows(list) == 5);
        assertEquals("Environment Excellence Award goes to the river volunteers", title(list, 0));
    }

    /**
     * Two refreshes fail after the user has left the screen: no crash, and on return one "No
     * Internet" dialog, whose Retry loads the list.
     */
    @Test
    public void failuresThatComeWhileTheScreenIsAwayOfferRetryOnceOnReturn() throws Exception {
        TestServer.start();
        ActivityController<AwardActivity> controller = Robolectric.buildActivity(AwardActivity.class).setup();
        AwardActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> rows(list) == 5);
        Object api = ReflectionHelpers.getField(activity, "apiService");
        // Every call now throws an IOException, as a dropped connection does.
        ReflectionHelpers.setField(activity, "apiService", TestServer.failingApi());
        activity.onRefresh();
        activity.onRefresh();
        // The screen is stopped after both refreshes are sent, and the 500 ms sleep lets their
        // failures arrive while it is away.
        controller.pause().stop();
        Thread.sleep(500);
        frames(5);
        // Restart and resume bring the screen back, where a single dialog is expected.
        controller.restart().resume();
        retryOnceShown(activity, api);
        TestServer.waitFor(() -> rows(list) == 5);
    }

    /** The scroll rests at the end twice before the next page arrives: one page is added. */
    @Test
    public void aSecondStopAtTheEndWhileThePageLoadsAsksForNoOtherPage() throws Exception {
        TestServer.start();
        AwardActivity activity = Robolectric.buildActivity(AwardActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> rows(list) == 5);
        stopTwiceAtTheEnd(list);
        // A sixth row shows that the next page arrived. After a further second, exactly 10 rows
        // show that the second stop at the end added no page, since another page would make 15.
        TestServer.waitFor(() -> rows(list) >= 10);
        Thread.sleep(1000);
        frames(5);
        assertEquals(10, rows(list));
    }

    /** Waits for the "No Internet" dialog, gives the screen its own API back and taps Retry. */
    static void retryOnceShown(Activity activity, Object api) throws Exception {
        // waitFor idles the main looper for up to 20 seconds until the latest dialog is showing.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The original API goes back before the click, so the Retry request reaches the working
        // server.
        ReflectionHelpers.setField(activity, "apiService", api);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The category screens (no screen of the app opens them; launched as Android would): the first
     * five posts, the next five on scrolling to the end, and the first five again on a pull to
     * refresh.
     */
    static void pagesAndRefreshes(Class<? extends Activity> screen, String heading, String first, String sixth)
            throws Exception {
        TestServer.start();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The heading is read from the activity title.
        assertEquals(heading, activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> rows(list) == 5);
        assertEquals(first, title(list, 0));
        // Scrolling to the end asks for the next page, which is appended after the first five.
        scrollToEnd(list);
        TestServer.waitFor(() -> rows(list) == 10);
        // Index 5 is the first row of the second page.
        assertEquals(sixth, title(list, 5));
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
        // A refresh replaces the list rather than appending, so it returns to five rows with the
        // first post on top.
        TestServer.waitFor(() -> rows(list) == 5);
        assertEquals(first, title(list, 0));
    }
}

/*
 * Drives the Events section of the home screen against TestServer. Three category tabs each list
 * posts five at a time, load more when scrolled to the end, reload from the first post on
 * pull-to-refresh, and show a "No Internet" dialog whose Retry repeats the request that could not
 * be made. Tests reach a page through tab(), which selects the tab and finds the matching child
 * fragment, and read lists through rows() and title(). Main-looper time moves through frames() in
 * 20 ms steps, so each scroll, dialog or layout a check needs must have frames run after it.
 * Failures are made by swapping a page's private apiService field or by setting the mobile network
 * offline.
 */
package in.quamenia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.GarbaQueenActivity;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.VideoPlayActivity;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EventsTabFragmentTest {
    /**
     * These are the first and sixth titles of the categories. They show whether a list starts at
     * the first page or has the second page appended.
     */
    static final String AWARD_1 = "Environment Excellence Award goes to the river volunteers";
    static final String AWARD_6 = "Heritage walk group wins the clean city award";
    static final String KHEL_1 = "Khel Utsav opens with a cricket final";
    static final String GARBA_1 = "Garba Queen final: the winner is crowned";
    /**
     * Set by openEvents. tab() reads fragments from it, so openEvents must come first in each
     * test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void eventsTabsListEachCategoryFiveAtATimeAndAPostOpensItsVideo() throws Exception {
        openEvents();
        assertEquals("VNM - Events", main.getTitle().toString());
        RecyclerView award = list(tab(0));
        // Each end-of-list scroll adds one page of five. The third stops at 13, the number of
        // award posts the server has.
        TestServer.waitFor(() -> rows(award) == 5);
        assertEquals(AWARD_1, title(award, 0));
        scrollToEnd(award);
        TestServer.waitFor(() -> rows(award) == 10);
        assertEquals(AWARD_6, title(award, 5));
        scrollToEnd(award);
        TestServer.waitFor(() -> rows(award) == 13);
        assertEquals("Nominations open for next year's awards", title(award, 12));

        RecyclerView khel = list(tab(1));
        TestServer.waitFor(() -> rows(khel) == 5);
        assertEquals(KHEL_1, title(khel, 0));
        // Back on the Award tab its list stays as it was: no page is appended a second time.
        assertEquals(award, list(tab(0)));
        // A real second of sleep plus a few frames gives any stray page request time to come back
        // before the count is checked again.
        Thread.sleep(1000);
        frames(5);
        assertEquals(13, rows(award));

        RecyclerView garba = list(tab(2));
        TestServer.waitFor(() -> rows(garba) == 5);
        assertEquals(GARBA_1, title(garba, 0));
        // Tapping a row must start the video screen with that post's video id and isLive "N".
        garba.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("mnVideo0019", video.getStringExtra("videoId"));
        assertEquals("N", video.getStringExtra("isLive"));
    }

    @Test
    public void pullToRefreshAfterPagingStartsAgainFromTheFirstPostInEachTab() throws Exception {
        openEvents();
        String[] first = {AWARD_1, KHEL_1, GARBA_1};
        // Each tab is paged to ten rows and then refreshed through its listener. The list dropping
        // back to five rows with the first title on top shows that the refresh replaced the rows
        // from the start instead of appending.
        for (int i = 0; i < 3; i++) {
            Fragment page = tab(i);
            RecyclerView list = list(page);
            TestServer.waitFor(() -> rows(list) == 5);
            scrollToEnd(list);
            TestServer.waitFor(() -> rows(list) == 10);
            ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
            TestServer.waitFor(() -> rows(list) == 5);
            assertEquals(first[i], title(list, 0));
        }
    }

    @Test
    public void offlineShowsTheRetryDialogAndRetryLoadsOnceTheConnectionIsBack() throws Exception {
        online(false);
        openEvents();
        retry(); // still offline: the dialog comes back
        online(true);
        retry();
        RecyclerView award = list(tab(0));
        TestServer.waitFor(() -> rows(award) == 5);
        assertEquals(AWARD_1, title(award, 0));

        // Offline at the end of the list, Retry brings the next page, not the same one again.
        online(false);
        // The end-of-list load fails while offline. After Retry, the sixth title confirms that
        // page two was appended, not page one again.
        scrollToEnd(award);
        online(true);
        retry();
        TestServer.waitFor(() -> rows(award) == 10);
        assertEquals(AWARD_6, title(award, 5));

        // The category screens take the same path.
        online(false);
        // Built offline, so its first load meets the dialog before the list has any rows.
        GarbaQueenActivity garba = Robolectric.buildActivity(GarbaQueenActivity.class).setup().get();
        online(true);
        retry();
        RecyclerView list = (RecyclerView) garba.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> rows(list) == 5);
        assertEquals(GARBA_1, title(list, 0));
        online(false);
        scrollToEnd(list);
        online(true);
        retry();
        TestServer.waitFor(() -> rows(list) == 10);
        assertEquals("College teams join the contest", title(list, 5));
    }

    @Test
    public void aFailedLoadOrRefreshStopsTheSpinnerAndRetryAsksForThePageThatFailed() throws Exception {
        openEvents();
        String[] first = {AWARD_1, KHEL_1, GARBA_1};
        String[] sixth = {AWARD_6, "Women's football final draws a big crowd", "College teams join the contest"};
        for (int i = 0; i < 3; i++) {
            Fragment page = tab(i);
            RecyclerView list = list(page);
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView().findViewById(R.id.video_container);
            TestServer.waitFor(() -> rows(list) == 5);
            // The real client is saved, the failing one serves only the request made during the
            // scroll, and the real one is back before Retry.
            Object api = ReflectionHelpers.getField(page, "apiService");
            ReflectionHelpers.setField(page, "apiService", TestServer.failingApi());
            scrollToEnd(list);
            ReflectionHelpers.setField(page, "apiService", api);
            // Waits until a dialog is showing before retry() checks its title.
            TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            retry();
            TestServer.waitFor(() -> rows(list) == 10);
            assertEquals(sixth[i], title(list, 5));

            ReflectionHelpers.setField(page, "apiService", TestServer.failingApi());
            // The spinner is switched on by hand, as a pull would do, so the wait can see that the
            // failed refresh turns it off. Retry afterwards must bring back the first page.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
            TestServer.waitFor(() -> !swipe.isRefreshing());
            ReflectionHelpers.setField(page, "apiService", api);
            retry();
            TestServer.waitFor(() -> rows(list) == 5);
            assertEquals(first[i], title(list, 0));
        }
    }

    @Test
    public void aRefreshAnsweredWithAnHttpErrorOrNoPostsStopsTheSpinner() throws Exception {
        openEvents();
        // The server has no posts past the end of a category.
        YouTubeInterface noPosts = YouTubeClient.getClient().newBuilder().client(new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().post(RequestBody.create(
                        chain.request().body().contentType(), "limit=5&offset=100")).build())).build())
                .build().create(YouTubeInterface.class);
        for (int i = 0; i < 3; i++) {
            Fragment page = tab(i);
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView().findViewById(R.id.video_container);
            TestServer.waitFor(() -> rows(list(page)) == 5);
            // Each tab is refreshed twice: once against a client answering with an HTTP error and
            // once against the no-posts client. Both refreshes must end with the spinner off.
            for (YouTubeInterface api : new YouTubeInterface[] {TestServer.erroringApi(), noPosts}) {
                ReflectionHelpers.setField(page, "apiService", api);
                swipe.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
                TestServer.waitFor(() -> !swipe.isRefreshing());
            }
        }
    }

    /** Checks that the "No Internet" dialog shows and taps its Retry button. */
    private static void retry() {
        // The frames before let the dialog appear; the frames after let the retried request start.
        frames(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(2);
    }

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Launches the home screen and taps Events in the bottom navigation. */
    private void openEvents() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.spaceNavigationView).findViewWithTag(main.getString(R.string.home_nav_events)).performClick();
        frames(2);
    }

    /** Taps the tab and gives back the page it shows. */
    private Fragment tab(int index) {
        // The events fragment sits in sub_content_frame and holds the three pages as child
        // fragments. Twenty frames let the tab switch settle before the search.
        Fragment events = main.getSupportFragmentManager().findFragmentById(R.id.sub_content_frame);
        ((TabLayout) events.getView().findViewById(R.id.tab_layout)).getTabAt(index).select();
        frames(20);
        // The tab index picks the page class by position: 0 is award, 1 is Khel Utsav, 2 is Garba
        // Queen. An index above 2 throws ArrayIndexOutOfBoundsException before any search.
        Class<?> page = new Class<?>[] {AwardFragment.class, KhelUtsavFragment.class, GarbaQueenFragment.class}[index];
        for (Fragment f : events.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no page for tab " + index);
    }

    private static RecyclerView list(Fragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.youtube_video_RV);
    }

    /** Lets the clock run, so that scrolls settle and lists lay out. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each step moves the main looper's clock 20 ms and runs what falls due, so
            // frames(100) covers two seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Scrolls to the last row and lets the scroll rest there twice, before any answer can come. */
    public static void stopTwiceAtTheEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        frames(5);
        // Reads the listener held in RecyclerView's private mScrollListener field and feeds it two
        // idle states in a row, with no answer arriving in between.
        RecyclerView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mScrollListener");
        scroll.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
    }

    /** Scrolls to the last row, as a user's fling does, and lets the scroll come to rest. */
    public static void scrollToEnd(RecyclerView list) {
        // A smooth scroll passes through real scroll states before it rests, as a fling does. The
        // 100 frames give it two seconds to stop.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        frames(100);
    }

    public static int rows(RecyclerView list) {
        // A list with no adapter yet counts as 0 rows, so a wait can begin before the first answer
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The title the row at the position shows, once scrolled into view. */
    public static String title(RecyclerView list, int position) {
        // Scrolling first puts the row on screen, since findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        list.scrollToPosition(position);
        frames(5);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.eventTitle))
                .getText().toString();
    }
}

/*
 * Exercises SearchActivity's video search end to end against the TestServer. It submits a query
 * through the toolbar's SearchView, reads the listed titles, sorts, pages on scroll and refreshes.
 * It also covers recovery from no network or a failing API through the No Internet retry dialog.
 * setUp starts the server and builds a fresh activity for each test, and every test reads results
 * through the same RecyclerView field. Network answers arrive off the main thread, so tests wait
 * with TestServer.waitFor on a condition instead of a fixed idle. Where a test must show that
 * something did not happen, it sleeps and then checks again.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.fragments.EventsTabFragmentTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Rebuilt in setUp for each test, so no screen state carries between tests.
     */
    private SearchActivity activity;
    /**
     * The results list; its adapter stays null until the first results arrive, which count()
     * allows for.
     */
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // as MainActivity's search action opens it
        activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        results = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
    }

    /** Types the query into the toolbar's search box and presses enter. */
    private void search(String query) {
        // Passing true submits the query, as pressing enter does; false would only set the text.
        searchBox().setQuery(query, true);
    }

    /**
     * The SearchView is the action view of the toolbar's menu item, so it exists only after the
     * menu is inflated during setup.
     */
    private SearchView searchBox() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.stoolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private int count() {
        // An adapter that is still null counts as zero rows, so waits can poll before any result
        // has arrived.
        return results.getAdapter() == null ? 0 : results.getAdapter().getItemCount();
    }

    private TextView noSearch() {
        return (TextView) activity.findViewById(R.id.nosearch);
    }

    /** The rows' titles, each row bound by the screen's own adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = results.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder bound by the adapter, so rows scrolled off screen are
            // read too; view type 0 is passed for every row.
            RecyclerView.ViewHolder row = adapter.createViewHolder(results, 0);
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.tv_video_name)).getText().toString());
        }
        return titles;
    }

    /** Flings the list to its end and lets the scroll settle. */
    private void scrollToEnd() throws Exception {
        // Smooth scrolling animates over time, so the main looper is advanced 40 times by 100 ms
        // (4 seconds in all) to let it finish and let any load-more trigger run.
        results.smoothScrollToPosition(count() - 1);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void aQueryShowsOnlyItsVideosSortableAndARowOpensTheVideo() throws Exception {
        search("flood");
        // Results come back off the main thread, hence a wait on the condition rather than a
        // single idle.
        TestServer.waitFor(() -> count() > 0);
        // the server also finds a playlist about floods: only videos are listed
        assertEquals(Arrays.asList("Flood relief: volunteers deliver food packets",
                "Heavy rain floods low-lying areas near the river",
                "Science fair shows student inventions"), titles());
        assertEquals(View.GONE, noSearch().getVisibility());
        View sort = activity.findViewById(R.id.filter);
        assertEquals(View.VISIBLE, sort.getVisibility());

        sort.performClick();
        AlertDialog sortBy = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sortBy.getListView()).performItemClick(3); // "Rating"
        // Sorting reloads the list; the wait is for the same three videos in their new order.
        TestServer.waitFor(() -> count() == 3);
        // The activity title names the chosen sort.
        assertEquals("Rating VNM News", activity.getTitle().toString());
        assertEquals(Arrays.asList("Science fair shows student inventions",
                "Flood relief: volunteers deliver food packets",
                "Heavy rain floods low-lying areas near the river"), titles());

        // getChildAt(0) is the first laid-out row, which after the sort is the science fair video.
        results.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("mnVideo0016", play.getStringExtra("videoId"));
        assertEquals("N", play.getStringExtra("isLive"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesUntilTheLast() throws Exception {
        // The first page lists 10 rows; each scroll to the end loads one more page, taking the
        // count to 17 and then 23.
        search("the");
        TestServer.waitFor(() -> count() > 0);
        assertEquals(10, count());
        scrollToEnd();
        TestServer.waitFor(() -> count() == 17);
        scrollToEnd();
        TestServer.waitFor(() -> count() == 23);
        scrollToEnd();
        // After the last page, a pause and one more scroll give any further load time to happen,
        // so a count still at 23 shows paging has stopped.
        Thread.sleep(1000);
        scrollToEnd();
        // 23 of the channel's videos mention "the", each listed once
        assertEquals(23, count());
        // Comparing the set's size with the count catches a page that was added twice.
        assertEquals(23, new HashSet<>(titles()).size());
    }

    @Test
    public void sortBeforeASearchAsksForOneAndANoMatchSaysNoResults() throws Exception {
        // With no search yet, the sort button only toasts and opens no dialog.
        activity.findViewById(R.id.filter).performClick();
        assertEquals("Please Search First", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        search("zzqxv");
        TestServer.waitFor(() -> "No Results Found".equals(noSearch().getText().toString()));
        assertEquals(View.VISIBLE, noSearch().getVisibility());
        // A search with no match hides both the list and the sort button and shows the message in
        // their place.
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.filter).getVisibility());
    }

    @Test
    public void offlineASearchOffersRetryWhichRunsThatSearchOnceOnline() throws Exception {
        // Offline, the search shows the retry dialog at once without reaching the server, so one
        // idle is enough and no rows appear.
        VideoPlayActivityTest.setOnline(false);
        search("kite");
        ShadowLooper.idleMainLooper();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet", ((TextView) retry.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(0, count());

        VideoPlayActivityTest.setOnline(true);
        // Retry runs the kept query "kite"; the single title shows it ran once, and the dialog
        // closes.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> count() > 0);
        assertEquals(Arrays.asList("Kite festival fills the sky over the old city"), titles());
        assertFalse(retry.isShowing());
    }

    @Test
    public void aRefreshThatFindsNothingOrFailsStopsItsSpinnerAndAFailureOffersRetry() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.video_container);
        search("zzqxv");
        TestServer.waitFor(() -> "No Results Found".equals(noSearch().getText().toString()));
        swipe.setRefreshing(true); // as the pull does, then it calls onRefresh
        activity.onRefresh();
        // An empty refresh result must still clear the spinner.
        TestServer.waitFor(() -> !swipe.isRefreshing());

        search("flood");
        TestServer.waitFor(() -> count() == 3);
        // The activity's private apiService field is swapped by name for one whose calls fail;
        // renaming that field breaks this test at run time, not at compile time.
        Object api = ReflectionHelpers.getField(activity, "apiService");
        ReflectionHelpers.setField(activity, "apiService", TestServer.failingApi());
        swipe.setRefreshing(true);
        activity.onRefresh();
        TestServer.waitFor(() -> !swipe.isRefreshing());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals("No Internet", ((TextView) retry.findViewById(R.id.alertTitle)).getText().toString());
        // The working service goes back before Retry, so the retried refresh succeeds and shows
        // the three videos again.
        ReflectionHelpers.setField(activity, "apiService", api);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> count() == 3);
    }

    @Test
    public void stoppingAtTheEndTwiceLoadsTheNextPageOnceAndAFullLastPageEndsPaging() throws Exception {
        search("ed"); // 20 results (19 videos): two full pages, the second without a next page token
        TestServer.waitFor(() -> count() > 0);
        int firstPage = count();
        // Stopping the scroll twice at the end must load the next page only once; the uniqueness
        // check below would catch a second load.
        EventsTabFragmentTest.stopTwiceAtTheEnd(results);
        TestServer.waitFor(() -> count() > firstPage);
        scrollToEnd();
        // The second page has no next page token, so the pause and extra scroll must load nothing
        // and the count stays at 19.
        Thread.sleep(1000);
        scrollToEnd();
        assertEquals(19, count());
        assertEquals(19, new HashSet<>(titles()).size());
    }

    @Test
    public void anEditOrANewSearchWhileARefreshIsOutShowsOnlyTheNewResults() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.video_container);
        search("flood");
        TestServer.waitFor(() -> count() == 3);
        swipe.setRefreshing(true);
        activity.onRefresh();
        searchBox().setQuery("kit", false); // typed, not yet submitted
        Thread.sleep(500);
        // The pause lets the outstanding refresh's answer arrive and the idle delivers it; an
        // empty list and a stopped spinner then show the edit discarded that answer.
        ShadowLooper.idleMainLooper();
        assertEquals(0, count());
        assertFalse(swipe.isRefreshing());

        // A second refresh is left out while a new search is submitted; the later pause and idle
        // would let a late refresh answer add the flood rows, which the exact list below rules
        // out.
        activity.onRefresh();
        search("kite");
        TestServer.waitFor(() -> count() > 0 && titles().contains("Kite festival fills the sky over the old city"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Kite festival fills the sky over the old city"), titles());
    }
}

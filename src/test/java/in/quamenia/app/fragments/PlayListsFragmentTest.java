/*
 * Tests the playlists screen end to end against TestServer, using the list helpers from
 * VideosFragmentTest. The tests cover paging through playlists and through one playlist's videos,
 * rebinding a recycled playlist row, and refresh failures that offer Retry. Several tests swap the
 * screen's private apiService by reflection to delay answers, make them fail, or start the channel
 * at another item. Each paging check waits for an expected row count, gives any stray request time
 * to answer, and checks that the count has not moved.
 */
package in.quamenia.app.fragments;

import static in.quamenia.app.fragments.VideosFragmentTest.api;
import static in.quamenia.app.fragments.VideosFragmentTest.refresh;
import static in.quamenia.app.fragments.VideosFragmentTest.scrollToEnd;
import static in.quamenia.app.fragments.VideosFragmentTest.settlesAt;
import static in.quamenia.app.fragments.VideosFragmentTest.stopAtTheEndTwice;
import static in.quamenia.app.fragments.VideosFragmentTest.text;
import static in.quamenia.app.fragments.VideosFragmentTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.PlaylistItemActivity;
import in.quamenia.app.activities.VideoPlayActivity;
import in.quamenia.app.adapters.PlaylistItemAdapter;
import in.quamenia.app.dto.models.PLItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayListsFragmentTest {

    @Test
    public void playlistsPageAndAPlaylistShowsItsVideosPageByPage() throws Exception {
        TestServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bottom navigation items are found by tag, so the click goes through the same
        // listener a user's tap would.
        main.spaceNavigationView.findViewWithTag("Playlists").performClick();
        // The list is read only after the Playlists fragment is in the frame and has laid out
        // rows, because the first page comes from the server asynchronously.
        TestServer.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.sub_content_frame) instanceof PlayListsFragment
                && main.findViewById(R.id.youtube_video_RV) != null
                && ((RecyclerView) main.findViewById(R.id.youtube_video_RV)).getChildCount() > 0);
        RecyclerView playlists = (RecyclerView) main.findViewById(R.id.youtube_video_RV);
        assertEquals("VNM - Playlists", main.getTitle().toString());
        assertEquals(10, playlists.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Top stories of the year", "Civic news"), Arrays.asList(
                text(playlists, 0, R.id.playlistTitle), text(playlists, 1, R.id.playlistTitle)));
        // Reaching the last row asks for the next page, which holds three more playlists, so the
        // count goes from 10 to 13.
        scrollToEnd(playlists);
        TestServer.waitFor(() -> playlists.getAdapter().getItemCount() == 13);
        assertEquals("Markets and prices", text(playlists, 12, R.id.playlistTitle));
        // A further scroll to the end must ask for nothing. The sleep gives a wrongly sent request
        // time to land, and the wait then confirms the count is still 13.
        scrollToEnd(playlists);
        Thread.sleep(500);
        TestServer.waitFor(() -> playlists.getAdapter().getItemCount() == 13);

        // Row 0 has to be laid out again before its holder can be clicked, because the list was
        // scrolled to the end.
        playlists.scrollToPosition(0);
        TestServer.waitFor(() -> playlists.findViewHolderForAdapterPosition(0) != null);
        playlists.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started intent instead of launching it, so the next line builds
        // PlaylistItemActivity from that intent by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistItemActivity.class.getName(), open.getComponent().getClassName());
        PlaylistItemActivity playlist = Robolectric.buildActivity(PlaylistItemActivity.class, open).setup().get();
        RecyclerView videos = (RecyclerView) playlist.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> videos.getAdapter() != null && videos.getChildCount() > 0);
        assertEquals("Top stories of the year", playlist.getTitle().toString());
        assertEquals(10, videos.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Heatwave warning: temperature crosses 44 degrees",
                "Flyover opens to traffic after three years"), Arrays.asList(titles(videos, 0, 2)));
        // Videos come in pages of 10, 10 and then 3, so the counts go 10, 20, 23. The third scroll
        // checks that no page follows the last one.
        scrollToEnd(videos);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 20);
        scrollToEnd(videos);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 23);
        assertEquals("Kite festival fills the sky over the old city", text(videos, 22, R.id.tv_video_name));
        scrollToEnd(videos);
        Thread.sleep(500);
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 23);

        // Row 22 still has a holder because the list was just scrolled to its end.
        videos.findViewHolderForAdapterPosition(22).itemView.performClick();
        Intent play = shadowOf(playlist).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("mnVideo0003", play.getStringExtra("videoId"));
    }

    @Test
    public void aRecycledPlaylistRowShowsTheTitleDescriptionAndTimeThatItsNewVideoHas() {
        // Both items share one thumbnail URL, so the only difference between them is their text
        // fields.
        String thumbnails = "thumbnails:{high:{url:'https://i.ytimg.com/vi/mnVideo0010/hqdefault.jpg'}}";
        // The first item has an empty title and description and no publishedAt. The second has all
        // three.
        PlaylistItemAdapter adapter = new PlaylistItemAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new Gson().fromJson("{snippet:{title:'',description:''," + thumbnails + "}}", PLItem.class),
                new Gson().fromJson("{snippet:{title:'Flyover opens',description:'After three years',publishedAt:'2024-05-28T19:20:00Z',"
                        + thumbnails + "}}", PLItem.class)));
        // The parent view gets a themed context so the row layout can be inflated with the app's
        // style attributes.
        PlaylistItemAdapter.VideoHolder row = adapter.onCreateViewHolder(new FrameLayout(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0);
        // Binding the same holder to the empty item and then to the full one copies what a
        // recycled row goes through. Whatever the first bind did to its views, the second bind
        // must leave name, description and time visible.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        for (int id : new int[]{R.id.tv_video_name, R.id.tv_description, R.id.tv_time}) {
            assertEquals(View.VISIBLE, row.itemView.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playlistPagesAreAskedOnceAndAFailedRefreshOffersRetry() throws Exception {
        TestServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.spaceNavigationView.findViewWithTag("Playlists").performClick();
        TestServer.waitFor(() -> main.findViewById(R.id.youtube_video_RV) != null
                && ((RecyclerView) main.findViewById(R.id.youtube_video_RV)).getChildCount() > 0);
        RecyclerView playlists = (RecyclerView) main.findViewById(R.id.youtube_video_RV);
        // The fragment is fetched so that its private apiService can be replaced by reflection.
        PlayListsFragment screen = (PlayListsFragment) main.getSupportFragmentManager().findFragmentById(R.id.sub_content_frame);

        // Two stops at the end before the next page has come ask for it once
        ReflectionHelpers.setField(screen, "apiService", api(0, 4000));
        stopAtTheEndTwice(playlists);
        settlesAt(playlists, 13, 2500);

        // A refresh that fails stops the spinner and offers Retry
        ReflectionHelpers.setField(screen, "apiService", TestServer.failingApi());
        // refresh returns only once the spinner has stopped, so the Retry dialog is already
        // showing when it is read.
        refresh((SwipeRefreshLayout) main.findViewById(R.id.video_container), screen);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());

        // Retry loads a channel of exactly ten playlists, one page with no next token: scrolling asks no more
        ReflectionHelpers.setField(screen, "apiService", api(3, 0));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> playlists.getAdapter().getItemCount() == 10);
        scrollToEnd(playlists);
        settlesAt(playlists, 10, 1000);
    }

    @Test
    public void aPlaylistAsksForEachPageOnceAndARefreshThatFailsStopsItsSpinnerAndOffersRetry() throws Exception {
        TestServer.start();
        // The activity is opened directly with the playlist id and title extras, without going
        // through the playlists screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PlaylistItemActivity.class)
                .putExtra("playlistId", "PLmnTopStories01").putExtra("title", "Top stories of the year");
        PlaylistItemActivity playlist = Robolectric.buildActivity(PlaylistItemActivity.class, open).setup().get();
        RecyclerView videos = (RecyclerView) playlist.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> videos.getAdapter() != null && videos.getChildCount() > 0);
        // the scroll stops at the last row twice before the next page has come
        EventsTabFragmentTest.stopTwiceAtTheEnd(videos);
        // The wait accepts 20 or more rows, so a duplicate page would be seen. The sleep and the
        // idle then let any late answer be applied before the exact count is checked.
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() >= 20);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(20, videos.getAdapter().getItemCount());

        // a refresh refused by the server (no body), then one whose connection drops
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) playlist.findViewById(R.id.video_container);
        // The working service is kept so that it can be put back before Retry.
        Object api = ReflectionHelpers.getField(playlist, "apiService");
        // The erroring service gets an HTTP error and the failing one a dropped connection. Each
        // must stop the spinner before the next refresh starts.
        for (Object broken : new Object[]{TestServer.erroringApi(), TestServer.failingApi()}) {
            ReflectionHelpers.setField(playlist, "apiService", broken);
            swipe.setRefreshing(true);
            playlist.onRefresh();
            TestServer.waitFor(() -> !swipe.isRefreshing());
        }
        // The latest dialog comes from the last, failing refresh.
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet", ((TextView) retry.findViewById(R.id.alertTitle)).getText().toString());
        ReflectionHelpers.setField(playlist, "apiService", api);
        // Retry reloads from the first page, so the list shrinks from 20 rows back to 10.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> videos.getAdapter().getItemCount() == 10);
    }
}

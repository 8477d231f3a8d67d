package in.quamenia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.VideoPlayActivity;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {

    /** Scrolls the list to its last row and lets the scrolling settle, as a fling would. */
    static void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    /** The text of a view in the row at position, after scrolling it into view. */
    static String text(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static String[] titles(RecyclerView list, int from, int to) {
        String[] titles = new String[to - from];
        for (int i = from; i < to; i++) {
            titles[i - from] = text(list, i, R.id.tv_video_name);
        }
        return titles;
    }

    /**
     * The channel's API with each answer held back delay ms; a request without a page token starts
     * at item from, as if the channel began there.
     */
    static YouTubeInterface api(int from, long delay) {
        return YouTubeClient.getClient().newBuilder().client(new OkHttpClient.Builder().addInterceptor(chain -> {
            LockSupport.parkNanos(delay * 1000000);
            HttpUrl url = chain.request().url();
            if (url.queryParameter("pageToken") == null) {
                url = url.newBuilder().addQueryParameter("pageToken", "CA" + Integer.toString(from, 36) + "QA").build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build()).build().create(YouTubeInterface.class);
    }

    /** Scrolls to the end, a little back and to the end again, before the next page has come. */
    static void stopAtTheEndTwice(RecyclerView list) {
        scrollToEnd(list);
        list.smoothScrollBy(0, -200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scrollToEnd(list);
    }

    /** Waits for count rows, lets any further answer come, and checks that the list stays at count. */
    static void settlesAt(RecyclerView list, int count, long wait) throws Exception {
        TestServer.waitFor(() -> list.getAdapter().getItemCount() >= count);
        Thread.sleep(wait);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /** Pulls to refresh and waits for the spinner to stop. */
    static void refresh(SwipeRefreshLayout swipe, SwipeRefreshLayout.OnRefreshListener screen) throws Exception {
        swipe.setRefreshing(true);
        screen.onRefresh();
        TestServer.waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void pagesAreAskedOnceAndFailedRefreshesStopTheSpinnerAndOfferRetry() throws Exception {
        TestServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        VideosFragment videos = (VideosFragment) main.getSupportFragmentManager().findFragmentById(R.id.sub_content_frame);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.video_container);

        // Two stops at the end before the next page has come ask for it once
        ReflectionHelpers.setField(videos, "apiService", api(0, 4000));
        stopAtTheEndTwice(list);
        settlesAt(list, 20, 2500);

        // A refresh answered with an HTTP error stops the spinner; one that fails also offers Retry
        ReflectionHelpers.setField(videos, "apiService", TestServer.erroringApi());
        refresh(swipe, videos);
        ReflectionHelpers.setField(videos, "apiService", TestServer.failingApi());
        refresh(swipe, videos);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());

        // Retry loads a channel whose only page is ten results long: scrolling asks no more
        ReflectionHelpers.setField(videos, "apiService", api(31, 0));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> list.getAdapter().getItemCount() > 0);
        int shown = list.getAdapter().getItemCount();
        scrollToEnd(list);
        settlesAt(list, shown, 1000);
    }

    @Test
    public void newestTenThenNextPageRefreshSortOpenAndShare() throws Exception {
        TestServer.start();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        TextView sorted = (TextView) main.findViewById(R.id.sorttxt);
        assertEquals("Sorted by: Uploaded Date", sorted.getText().toString());
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("LIVE: Morning news bulletin from the city desk", "Library reopens after renovation",
                "World environment day: tree planting along the river", "Heatwave warning: temperature crosses 44 degrees",
                "Flyover opens to traffic after three years", "New bus shelters installed on the station road",
                "Debate: should the lake front be closed to traffic?", "Court hearing on the market redevelopment case",
                "Garba practice begins early this year", "Vegetable prices rise after the rain"),
                Arrays.asList(titles(list, 0, 10)));

        scrollToEnd(list);
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(Arrays.asList("Heavy rain floods low-lying areas near the river",
                "City council approves new budget for road repairs"), Arrays.asList(titles(list, 10, 12)));

        // A pull from the top starts the spinner; the spinner calls onRefresh when its animation
        // ends, which needs drawn frames that Robolectric does not run, so it is called here.
        text(list, 0, R.id.tv_video_name);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.video_container);
        long now = SystemClock.uptimeMillis();
        for (int y = 10; y <= 1010; y += 100) {
            int action = y == 10 ? MotionEvent.ACTION_DOWN : y == 1010 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, action, swipe.getWidth() / 2f, y, 0));
        }
        assertTrue(swipe.isRefreshing());
        ((VideosFragment) main.getSupportFragmentManager().findFragmentById(R.id.sub_content_frame)).onRefresh();
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 10 && !swipe.isRefreshing());
        assertEquals("LIVE: Morning news bulletin from the city desk", text(list, 0, R.id.tv_video_name));

        main.findViewById(R.id.btnfilter).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Popularity", sort.getListView().getAdapter().getItem(1).toString());
        sort.getListView().performItemClick(null, 1, 1);
        TestServer.waitFor(() -> sorted.getText().toString().equals("Sorted by: Popularity") && list.getChildCount() > 0);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Debate: should the lake front be closed to traffic?",
                "Kite festival fills the sky over the old city", "Flood relief: volunteers deliver food packets"),
                Arrays.asList(titles(list, 0, 3)));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("mnVideo0003", play.getStringExtra("videoId"));
        assertEquals("N", play.getStringExtra("isLive"));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.shareMe).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Kite festival fills the sky over the old city\nhttps://www.youtube.com/watch?v=mnVideo0003\n"));
    }
}

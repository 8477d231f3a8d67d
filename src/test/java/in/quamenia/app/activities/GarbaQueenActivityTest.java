/*
 * Runs the shared category-list checks on the Garba Queen screen, plus two failure paths: a failed
 * next-page load retried through the dialog, and a refresh whose answer holds no posts. firstPage
 * starts the server, opens the screen and waits for its first five rows. The tests then replace
 * the private apiService field through reflection.
 */
package in.quamenia.app.activities;

import static in.quamenia.app.fragments.EventsTabFragmentTest.rows;
import static in.quamenia.app.fragments.EventsTabFragmentTest.scrollToEnd;
import static in.quamenia.app.fragments.EventsTabFragmentTest.title;
import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GarbaQueenActivityTest {

    @Test
    public void listsGarbaQueenPostsFiveAtATimeAndRefreshStartsAgain() throws Exception {
        AwardActivityTest.pagesAndRefreshes(GarbaQueenActivity.class, "Garba Queen Events",
                "Garba Queen final: the winner is crowned", "College teams join the contest");
    }

    @Test
    public void aFailedLoadMoreOffersRetryAndRetryLoadsThePageThatFailed() throws Exception {
        GarbaQueenActivity activity = firstPage();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
        Object api = ReflectionHelpers.getField(activity, "apiService");
        // The failing API is set before scrolling, so it is the next-page request that fails.
        ReflectionHelpers.setField(activity, "apiService", TestServer.failingApi());
        scrollToEnd(list);
        AwardActivityTest.retryOnceShown(activity, api);
        // Retry loads the page that failed, giving ten rows with the sixth post at index 5.
        TestServer.waitFor(() -> rows(list) == 10);
        assertEquals("College teams join the contest", title(list, 5));
    }

    @Test
    public void aRefreshThatFindsNoPostsStopsTheSpinner() throws Exception {
        GarbaQueenActivity activity = firstPage();
        // The server has no posts from the 21st on.
        ReflectionHelpers.setField(activity, "apiService", YouTubeClient.getClient().newBuilder()
                .client(new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .post(new FormBody.Builder().add("limit", "5").add("offset", "20").build()).build())).build())
                .build().create(YouTubeInterface.class));
        // Whatever page the refresh asks for, the interceptor sends limit 5 and offset 20 instead,
        // so the answer is an empty list.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.video_container);
        swipe.setRefreshing(true);
        activity.onRefresh();
        // The spinner was switched on by hand, so this wait passes only once the empty answer
        // switches it off.
        TestServer.waitFor(() -> !swipe.isRefreshing());
    }

    /**
     * Starts the server, opens the screen and returns once its first five rows are showing.
     */
    private static GarbaQueenActivity firstPage() throws Exception {
        TestServer.start();
        GarbaQueenActivity activity = Robolectric.buildActivity(GarbaQueenActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> rows(list) == 5);
        return activity;
    }
}

package in.quamenia.app.activities;

import static in.quamenia.app.fragments.EventsTabFragmentTest.rows;
import static in.quamenia.app.fragments.EventsTabFragmentTest.scrollToEnd;
import static in.quamenia.app.fragments.EventsTabFragmentTest.title;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;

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
        ReflectionHelpers.setField(activity, "apiService", TestServer.failingApi());
        scrollToEnd(list);
        AwardActivityTest.retryOnceShown(activity, api);
        TestServer.waitFor(() -> rows(list) == 10);
        assertEquals("College teams join the contest", title(list, 5));
    }

    private static GarbaQueenActivity firstPage() throws Exception {
        TestServer.start();
        GarbaQueenActivity activity = Robolectric.buildActivity(GarbaQueenActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_video_RV);
        TestServer.waitFor(() -> rows(list) == 5);
        return activity;
    }
}

/*
 * Checks that the streaming screen cues the video id from its intent in youtube_view and hides the
 * fallback image. The YouTube app is registered first through
 * VideoPlayActivityTest.installYouTube. The wait covers the player text changing to "Cued" after
 * setup returns.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamActivityTest {

    @Test
    public void cuesTheVideoItIsGivenInTheYouTubePlayer() throws Exception {
        VideoPlayActivityTest.installYouTube();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoStreamActivity.class);
        intent.putExtra("videoId", "mnLiveNow01");
        VideoStreamActivity a = Robolectric.buildActivity(VideoStreamActivity.class, intent).setup().get();
        final TextView player = (TextView) a.findViewById(R.id.youtube_view);
        TestServer.waitFor(() -> player.getText().toString().startsWith("Cued"));
        assertEquals("Cued: mnLiveNow01", player.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.non_youtube_view).getVisibility());
    }
}

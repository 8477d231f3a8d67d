/*
 * Fetches the last Khel Utsav page from the test server through the app's Retrofit client. It then
 * opens the post screen with a post's title and body as intent extras. A post with HTML shows that
 * HTML in the WebView. A post with an empty body shows a "Sorry No Data Available." dialog, and
 * its positive button finishes the screen.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dto.EventDTO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventItemActivityTest {

    @Test
    public void showsAPostsHtmlBodyOrSaysThereIsNoneAndGoesBack() throws Exception {
        TestServer.start();
        // The last Khel Utsav page: posts 2011, 2012 and 2013, whose body is empty.
        List<EventDTO> posts = YouTubeClient.getClient().create(YouTubeInterface.class)
                .getKhelutsav("5", "10").execute().body();
        // Confirms that the third post is 2013, the one with the empty body.
        assertEquals("2013", posts.get(2).getID());

        EventItemActivity withBody = Robolectric.buildActivity(EventItemActivity.class, open(posts.get(0))).setup().get();
        assertEquals("Kho-kho returns to the festival", withBody.getTitle().toString());
        WebView web = (WebView) withBody.findViewById(R.id.wview);
        // The WebView receives the "contents" extra unchanged as HTML through loadDataWithBaseURL.
        assertEquals("<h2>Kho-kho</h2><p>Kho-kho is back after five years.</p>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);

        EventItemActivity empty = Robolectric.buildActivity(EventItemActivity.class, open(posts.get(2))).setup().get();
        // The dialog already shows once setup() returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sorry No Data Available.", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work posted by the click runs before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());
    }

    /**
     * Builds the intent the way the screen expects it, with the extras "title" and "contents".
     */
    private static Intent open(EventDTO post) {
        return new Intent(RuntimeEnvironment.getApplication(), EventItemActivity.class)
                .putExtra("title", post.getPost_title()).putExtra("contents", post.getPost_content());
    }
}

/*
 * Exercises the video screen under Robolectric against TestServer. A test opens the activity with
 * the extras a video row or the live banner sends, waits until the comments label has text, and
 * then checks the title, the counts, the comment rows and the player area. Two helpers fake the
 * device state the screen reads: installYouTube registers the YouTube package with the package
 * manager shadow, and setOnline swaps the mobile network info that the connectivity service
 * reports. Failures are made by replacing the activity's private apiService field through
 * reflection, using TestServer's failing or erroring clients or a proxy that fails only one call,
 * and then pressing Retry on each "No Internet" dialog.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.NotificationDTO;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A 2000dp-tall screen lets the comment list lay out all ten rows as attached children, so
 * getChildCount and getChildAt below see every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class VideoPlayActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the server is up before any activity sends its first request.
        TestServer.start();
    }

    /** The intent a video row (VideoAdapter) or the live banner (isLive "Y") sends. */
    static VideoPlayActivity open(String videoId, String isLive) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("isLive", isLive);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
    }

    static TextView text(VideoPlayActivity a, int id) {
        return (TextView) a.findViewById(id);
    }

    static VideoPlayActivity openAndWaitForComments(String videoId, String isLive) throws Exception {
        final VideoPlayActivity a = open(videoId, isLive);
        // Throughout these tests, a non-empty comments label is the sign that the comments answer
        // has been shown. It then reads "Comments : ", the no-comments text or the disabled text;
        // it stays empty while the comments are still missing.
        TestServer.waitFor(() -> text(a, R.id.comments).length() > 0);
        return a;
    }

    static void installYouTube() {
        // Registering an enabled package under the YouTube package name makes the screen show
        // youtube_view. Tests that skip this call see youtube_view gone and the non_youtube_view
        // image shown instead.
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        youTube.applicationInfo = new ApplicationInfo();
        youTube.applicationInfo.packageName = youTube.packageName;
        youTube.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The final boolean sets whether the mobile entry is connected. The same network type
        // therefore flips between online and offline on each call.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online));
    }

    @Test
    public void showsTheVideosCountsAndNewestTenCommentsAndCuesItInTheYouTubePlayer() throws Exception {
        installYouTube();
        final VideoPlayActivity a = openAndWaitForComments("mnManyCmt01", "N");
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.commentRV);
        // Waits for exactly ten attached rows, the number asked for, even though the server holds
        // 13.
        TestServer.waitFor(() -> list.getChildCount() == 10);

        assertEquals("Debate: should the lake front be closed to traffic?", text(a, R.id.videoTitle).getText().toString());
        assertEquals("Views: 55400", text(a, R.id.viewCount).getText().toString());
        assertEquals(" 2410", text(a, R.id.like).getText().toString());
        assertEquals(" 310", text(a, R.id.dislike).getText().toString());
        assertEquals(" 44", text(a, R.id.favourite).getText().toString());
        assertEquals("Comments : ", text(a, R.id.comments).getText().toString());
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            authors.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTV)).getText().toString());
        }
        // 13 comments on the server, newest first, 10 asked for
        assertEquals(Arrays.asList("Lata Bhatt", "Dev Malhotra", "Sneha Pillai", "Arjun Rao", "Pooja Nair",
                "Imran Sheikh", "Meera Iyer", "Kunal Desai", "Neha Joshi", "Vikram Patel"), authors);
        assertEquals("Please do a follow-up when the council decides.",
                ((TextView) list.getChildAt(0).findViewById(R.id.commentTV)).getText().toString());
        assertEquals("Try it for one month first & see what happens.",
                ((TextView) list.getChildAt(4).findViewById(R.id.commentTV)).getText().toString());

        // youtube_view is read as a TextView whose text names the player call and the video id.
        // The wait covers cueing that completes after the comments have loaded.
        TestServer.waitFor(() -> text(a, R.id.youtube_view).getText().toString().startsWith("Cued"));
        assertEquals("Cued: mnManyCmt01", text(a, R.id.youtube_view).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.non_youtube_view).getVisibility());
    }

    @Test
    public void aVideoWithoutCommentsOrWithCommentsRefusedSaysSo() throws Exception {
        VideoPlayActivity none = openAndWaitForComments("mnNoCmts001", "N");
        assertEquals("Sorry No Comments Available For This Video", text(none, R.id.comments).getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.commentRV).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.addComments).getVisibility());

        // A video with comments switched off and a live stream both show the live-stream wording
        // and hide both the list and addComments. In the no-comments case above, addComments stays
        // visible.
        for (String[] refused : new String[][]{{"mnCmtsOff01", "N"}, {"mnLiveNow01", "Y"}}) {
            VideoPlayActivity a = openAndWaitForComments(refused[0], refused[1]);
            assertEquals("Comments are disabled for this live stream", text(a, R.id.comments).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.addComments).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.commentRV).getVisibility());
        }
    }

    @Test
    public void withoutTheYouTubeAppTappingTheImageOffersTheStoreOrTheBrowser() throws Exception {
        VideoPlayActivity a = openAndWaitForComments("mnVideo0001", "N");
        assertEquals("City council approves new budget for road repairs", text(a, R.id.videoTitle).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.youtube_view).getVisibility());
        View image = a.findViewById(R.id.non_youtube_view);
        assertEquals(View.VISIBLE, image.getVisibility());

        // Each pair holds a dialog button id, turned into a string to fit the array, and the URL
        // that button should open. The positive button opens the store listing; the negative one
        // opens the web page for this video id.
        String[][] choices = {{"" + DialogInterface.BUTTON_POSITIVE,
                "https://play.google.com/store/apps/details?id=com.google.android.youtube"},
                {"" + DialogInterface.BUTTON_NEGATIVE, "https://www.youtube.com/watch?v=mnVideo0001"}};
        // Each button press closes the dialog, so the image is tapped again for every choice.
        // Idling the main looper lets the click's startActivity run before the shadow is asked for
        // the intent.
        for (String[] choice : choices) {
            image.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("YouTube app missing.", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            dialog.getButton(Integer.parseInt(choice[0])).performClick();
            ShadowLooper.idleMainLooper();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(choice[1], view.getDataString());
        }
    }

    @Test
    public void openedFromANotificationItMarksThatNotificationRead() throws Exception {
        // Writes two unread notifications for the same video, then opens the screen with the
        // second row's id. Only that row may become read; the unread count of 1 and the per-row
        // checks confirm it.
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            NotificationDTO n = new NotificationDTO();
            n.setNotificationTitle("Flood update " + i);
            n.setVideoId("mnVideo0002");
            n.setIsRead("N");
            n.setDateTime("2024-06-10 10:0" + i + ":00");
            ids[i] = db.addNotifications(n);
        }
        // as Utils.showNotification's tap intent carries it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class);
        intent.putExtra("videoId", "mnVideo0002");
        // Both taskid and notifId carry the row id as a string, the form the database getters
        // below take.
        intent.putExtra("taskid", String.valueOf(ids[1]));
        intent.putExtra("notifId", String.valueOf(ids[1]));
        Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();

        assertEquals(1, db.getCountOfAllUnreadNotifications());
        assertEquals("N", db.getNotifications(String.valueOf(ids[0])).getIsRead());
        assertEquals("Y", db.getNotifications(String.valueOf(ids[1])).getIsRead());
    }

    @Test
    public void offlineItOffersRetryAndLoadsOnceTheConnectionIsBack() throws Exception {
        // Started offline, the screen shows "No Internet" instead of loading. Pressing Retry while
        // still offline must raise a new dialog, so the wait looks for a showing dialog other than
        // the first one, and the title stays empty.
        setOnline(false);
        final VideoPlayActivity a = open("mnVideo0003", "N");
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, text(a, R.id.videoTitle).length());

        // Back online, a single Retry loads both the video and its comments.
        setOnline(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> text(a, R.id.comments).length() > 0);
        assertEquals("Kite festival fills the sky over the old city", text(a, R.id.videoTitle).getText().toString());
        assertEquals("Comments : ", text(a, R.id.comments).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.commentRV).getVisibility());
    }

    /** The "No Internet" dialog, when it is showing and is not the one given. */
    private static AlertDialog retryOtherThan(Dialog shown) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Passing null accepts any showing alert. Passing the dialog just used waits for a fresh
        // one, because a closed dialog can still be the latest one the shadow recorded.
        return d != shown && d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    public void aFailedOrRefusedRequestOffersRetryWhichAsksAgainForWhatIsMissing() throws Exception {
        setOnline(false);
        final VideoPlayActivity a = open("mnVideo0003", "N");
        TestServer.waitFor(() -> retryOtherThan(null) != null);
        setOnline(true);
        // The real client is kept so the proxy can send every call except getComments to it, and
        // so it can be put back at the end.
        final YouTubeInterface api = ReflectionHelpers.getField(a, "apiService");
        final YouTubeInterface failing = TestServer.failingApi();
        // The proxy picks its target for each call by method name. getComments goes to the failing
        // client and all other calls go to the real one, so the video loads while its comments
        // fail.
        YouTubeInterface commentsFail = (YouTubeInterface) Proxy.newProxyInstance(YouTubeInterface.class.getClassLoader(),
                new Class<?>[]{YouTubeInterface.class}, (p, m, args) -> m.invoke(m.getName().equals("getComments") ? failing : api, args));
        // the video's request is dropped, then refused (HTTP 404), then the comments' request is dropped
        for (YouTubeInterface broken : new YouTubeInterface[]{failing, TestServer.erroringApi(), commentsFail}) {
            // Each pass swaps in the next broken client, presses Retry on the dialog left by the
            // previous failure, and waits for a different dialog. Three passes therefore produce
            // three new dialogs.
            ReflectionHelpers.setField(a, "apiService", broken);
            AlertDialog retry = retryOtherThan(null);
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestServer.waitFor(() -> retryOtherThan(retry) != null);
        }
        // After the third pass the video has loaded but its comments have not, so the title is set
        // and the comments label is still empty.
        assertEquals("Kite festival fills the sky over the old city", text(a, R.id.videoTitle).getText().toString());
        assertEquals(0, text(a, R.id.comments).length());

        // With the real client back, one more Retry fills the comments label.
        ReflectionHelpers.setField(a, "apiService", api);
        retryOtherThan(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> text(a, R.id.comments).length() > 0);
        assertEquals("Comments : ", text(a, R.id.comments).getText().toString());
    }

    @Test
    public void withoutTheYouTubeAppTappingTheImageOfAnIdWithNoVideoSaysItCannotPlay() throws Exception {
        // An id with no video on the server still finishes loading. Without the YouTube app,
        // tapping the image then shows a toast instead of the store-or-browser dialog.
        VideoPlayActivity a = openAndWaitForComments("mnNoSuchId1", "N");
        a.findViewById(R.id.non_youtube_view).performClick();
        assertEquals("Sorry, Unable to play video", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of uploading a stored picture or video from the My Clicks and My Recordings
 * tabs. Before each test, setUp starts the stub server, prepares device storage, signs the user in
 * and grants storage permissions. openUpload then taps the first row and picks the dialog's second
 * item, which brings up the description dialog held by the "Alert Dialog Fragment". A successful
 * upload leaves a byte-identical copy under the stub server's files and a "path<TAB>description"
 * line in its log. It also marks the database row "Y", removes the pending flag from the default
 * preferences and posts a notification. Further tests cover the offline retry dialog, the
 * USER_ACTION broadcasts that clear a single pending flag, and the dialog rebuilt after the
 * activity is recreated.
 */
package in.quamenia.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import in.quamenia.app.MediaTestSupport;
import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.dao.DatabaseHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Upload from My Clicks / My Recordings, the multipart upload and UploadReceiver's answer. */
@RunWith(RobolectricTestRunner.class)
public class AlertDFragmentTest {

    /**
     * This is the stub server's folder for this user's uploads; the tests read the uploaded copies
     * back from here to compare them byte for byte.
     */
    private static final File SERVER_FILES = new File("target/stub-server/uploads/media/users/101");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A nanosecond stamp gives each run its own file names, so copies left in target by earlier
     * runs can't satisfy the checks.
     */
    private final String stamp = "20240201_" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        MediaTestSupport.deviceStorage();
        MediaTestSupport.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void describedPictureIsUploadedMarkedAndNotified() throws Exception {
        File picture = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, stamp, "N");
        DatabaseHandler db = new DatabaseHandler(app);
        // A picture's pending-upload flag is stored in the default preferences under "image_"
        // followed by its database id.
        String id = "image_" + db.getImageId(picture.getAbsolutePath());
        MyClicksTab clicks = Robolectric.buildActivity(MyClicksTab.class).setup().get();
        Dialog dialog = openUpload(clicks);

        // With an empty description the upload is refused: a snackbar asks for a description and
        // the dialog stays open.
        dialog.findViewById(R.id.btnUpload).performClick();
        shadowOf(clicks.getMainLooper()).idle();
        TextView snackbar = (TextView) dialog.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals("Please enter description", snackbar.getText().toString());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.descText)).setText("Flooded road near the market");
        dialog.findViewById(R.id.btnUpload).performClick();
        // The pending flag is set as soon as the button is clicked, before any of the upload has
        // run.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(id, false));
        shadowOf(clicks.getMainLooper()).idle();
        assertEquals("Upload Started", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The upload finishes in the background; once the row is marked "Y", the server copy, the
        // log line, the cleared flag and the notification below can all be checked.
        TestServer.waitFor(() -> db.getImages(MediaTestSupport.USER, "Y").size() == 1);
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                Files.readAllBytes(new File(SERVER_FILES, "images/" + picture.getName()).toPath()));
        assertTrue(new String(Files.readAllBytes(new File("target/stub-server/uploads.log").toPath()))
                .contains("images/" + picture.getName() + "\tFlooded road near the market"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(id));
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Image Upload - VNM TV", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Thank you for uploading image through the VNM TV app.", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the notification opens My Clicks on the uploaded tab with its message
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        // Opening the notification's intent lands on page 1 of the pager, the uploaded tab, and
        // shows an alert with the notification's title.
        MyClicksTab shown = Robolectric.buildActivity(MyClicksTab.class, open).setup().get();
        shadowOf(shown.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.my_tabs_pager)).getCurrentItem());
        assertEquals("Image Upload - VNM TV", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void offlineTheRetryDialogShowsUntilRetryUploadsTheVideo() throws Exception {
        File video = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 2, stamp, "N");
        MyRecordingsTab recordings = Robolectric.buildActivity(MyRecordingsTab.class).setup().get();
        Dialog dialog = openUpload(recordings);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real mobile NetworkInfo is kept here so it can be put back later; replacing it with
        // a DISCONNECTED one makes the app see no connection.
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));

        ((EditText) dialog.findViewById(R.id.descText)).setText("Rally at the stadium");
        dialog.findViewById(R.id.btnUpload).performClick();
        AlertDialog retry = retryDialog(recordings);
        assertEquals("Please connect to internet to continue.",
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // Pressing Retry while still offline does not upload anything; the app shows a new retry
        // dialog, not the same one again.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = retryDialog(recordings);
        assertNotSame(retry, again);

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // With the network restored, Retry starts the upload of the video, which this time goes
        // through.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DatabaseHandler db = new DatabaseHandler(app);
        TestServer.waitFor(() -> db.getVideos(MediaTestSupport.USER, "Y").size() == 1);
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(new File(SERVER_FILES, "videos/" + video.getName()).toPath()));
        // Along with the video, a JPEG thumbnail named "thumb_" plus the stamp is uploaded to the
        // server's thumbs folder.
        assertTrue(new File(SERVER_FILES, "videos/thumbs/thumb_" + stamp + ".jpeg").isFile());
        assertEquals("Video Upload - VNM TV", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void failedOrCancelledUploadOnlyClearsItsOwnPendingFlag() throws Exception {
        DatabaseHandler db = new DatabaseHandler(app);
        File picture = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, stamp, "N");
        File video = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 2, stamp, "N");
        // both are row 1 of their tables; a picture's flag is kept under "image_" + its id
        String imageKey = "image_" + db.getImageId(picture.getAbsolutePath());
        // A video's flag key is its bare database id, "1" here, with no prefix, so it is not the
        // same key as the picture's "image_1".
        String videoKey = db.getVideoId(video.getAbsolutePath());
        assertEquals("1", videoKey);
        Utils.putInPrefs(app, imageKey, true);
        Utils.putInPrefs(app, videoKey, true);

        // The broadcast's image_path picks out which flag to clear, so the video's flag must be
        // left as it is.
        app.sendBroadcast(new Intent("in.quamenia.app.USER_ACTION").putExtra("image_path", picture.getAbsolutePath()).putExtra("status", 0));
        shadowOf(app.getMainLooper()).idle();
        assertFalse(Utils.keyAlreadyInPrefs(app, imageKey));
        assertTrue(Utils.getFromPrefs(app, videoKey));
        // The video_path broadcast with status 2 clears the video's flag, just as status 0 did for
        // the picture.
        app.sendBroadcast(new Intent("in.quamenia.app.USER_ACTION").putExtra("video_path", video.getAbsolutePath()).putExtra("status", 2));
        shadowOf(app.getMainLooper()).idle();
        assertFalse(Utils.keyAlreadyInPrefs(app, videoKey));
        // Neither broadcast marks anything uploaded, so both rows stay "N", and no notification is
        // posted.
        assertEquals(2, db.getImages(MediaTestSupport.USER, "N").size() + db.getVideos(MediaTestSupport.USER, "N").size());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void theDescriptionDialogIsBuiltAgainAfterARotationAndStillUploads() throws Exception {
        File picture = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, stamp, "N");
        ActivityController<MyClicksTab> clicks = Robolectric.buildActivity(MyClicksTab.class).setup();
        openUpload(clicks.get());

        // recreate() rebuilds the activity the way a rotation does; the fragment comes back under
        // the same tag with a new dialog that must still upload.
        clicks.recreate();
        shadowOf(clicks.get().getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) clicks.get().getFragmentManager().findFragmentByTag("Alert Dialog Fragment")).getDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.descText)).setText("Street market at night");
        dialog.findViewById(R.id.btnUpload).performClick();
        DatabaseHandler db = new DatabaseHandler(app);
        TestServer.waitFor(() -> db.getImages(MediaTestSupport.USER, "Y").size() == 1);
        assertTrue(new String(Files.readAllBytes(new File("target/stub-server/uploads.log").toPath()))
                .contains("images/" + picture.getName() + "\tStreet market at night"));
    }

    /** Taps the list's first row and Upload; returns the description dialog. */
    private static Dialog openUpload(Activity tabs) {
        // Idling lets the tab fill its list before the first row is tapped.
        shadowOf(tabs.getMainLooper()).idle();
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.my_tabs_pager);
        MediaTestSupport.tapRow((RecyclerView) pager.getChildAt(0).findViewById(R.id.recycle), 0);
        // Item 1 of the row's options dialog is the upload choice, and picking it shows the
        // description fragment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        shadowOf(tabs.getMainLooper()).idle();
        DialogFragment upload = (DialogFragment) tabs.getFragmentManager().findFragmentByTag("Alert Dialog Fragment");
        assertTrue(upload.getDialog().isShowing());
        return upload.getDialog();
    }

    private static AlertDialog retryDialog(Activity tabs) {
        // The retry dialog is shown through the main looper, so the looper is drained before the
        // newest dialog is taken as the retry one.
        shadowOf(tabs.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertNotNull(latest);
        assertTrue(latest.isShowing());
        return (AlertDialog) latest;
    }
}

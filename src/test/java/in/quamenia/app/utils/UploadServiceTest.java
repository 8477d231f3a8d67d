/*
 * Exercises uploads against the local test server with a signed-in user. UploadService is started
 * by an intent and reports through notification id 0, while UploadtoServer runs from MyClicksTab
 * and reports through dialogs. Success is checked by the notification or dialog text and by the
 * row the database handler returns under status "Y". For the service, the test also checks the
 * size of the server's copy and the screen the notification opens. Failure cases send user id 9999
 * in place of the signed-in user and expect nothing marked as uploaded.
 */
package in.quamenia.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import in.quamenia.app.MediaTestSupport;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.dao.DatabaseHandler;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's own UploadService, started by an intent, and UploadtoServer's foreground upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The nanosecond suffix keeps each test's stamp, and so its media folder, apart from those of
     * earlier tests and runs.
     */
    private final String stamp = "20240401_" + System.nanoTime();
    private final DatabaseHandler db = new DatabaseHandler(app);

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        MediaTestSupport.signIn(app);
    }

    @Test
    public void startedServiceUploadsWithProgressThenNotifiesSuccess() throws Exception {
        // Writes 400000 bytes into the stored video so that size can be compared with the server's
        // copy afterwards.
        File video = MediaTestSupport.write(MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 2, stamp, "N"), 400000);
        Intent intent = new Intent(app, UploadService.class)
                .putExtra(UploadService.UPLOAD_TYPE, "video")
                .putExtra(UploadService.VIDEO_FILEPATH, video.getAbsolutePath())
                .putExtra(UploadService.THUMB_FILEPATH, new File(video.getParent(), "thumb_" + stamp + ".jpeg").getAbsolutePath())
                .putExtra(UploadService.DESC, "Bridge opening")
                .putExtra(UploadService.USER_ID, MediaTestSupport.USER);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1).get();

        // the result comes through the main looper, so without idling it the last progress stays
        long end = System.currentTimeMillis() + 20000;
        // Waits up to twenty seconds, in 20 ms steps, for the progress text to reach 100%, without
        // idling the main looper.
        while (!"100% uploaded".equals(text()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Notification progress = shadowOf(notifications).getNotification(0);
        assertEquals("Uploading video to VNM TV", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100% uploaded", text());
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // the service waits for the answer before it stops
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The result notification reuses id 0, so title() reads it in place of the progress
        // notification once it is posted.
        TestServer.waitFor(() -> "Success!".equals(title()));
        TestServer.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Thank you for uploading video through the VNM TV app.", text());
        assertEquals(1, db.getVideos(MediaTestSupport.USER, "Y").size());
        // The server keeps the upload under the user's videos folder by file name, and all 400000
        // bytes must have arrived.
        assertTrue(new File("target/stub-server/uploads/media/users/101/videos/" + video.getName()).length() == 400000);
        // Reads the intent saved inside the notification's PendingIntent to see which screen a tap
        // opens and with what extras.
        Intent open = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(MyRecordingsTab.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("status", 0));
    }

    @Test
    public void refusedUploadNotifiesFailure() throws Exception {
        // The picture is only stored, and user 9999 is sent instead of the signed-in user, so the
        // upload is expected to be refused.
        File picture = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, stamp, "N");
        Robolectric.buildService(UploadService.class, new Intent(app, UploadService.class)
                .putExtra(UploadService.UPLOAD_TYPE, "image")
                .putExtra(UploadService.THUMB_FILEPATH, picture.getAbsolutePath())
                .putExtra(UploadService.DESC, "Bridge opening")
                .putExtra(UploadService.USER_ID, "9999")).create().startCommand(0, 1);
        TestServer.waitFor(() -> "Failed!".equals(title()));
        assertEquals("Failure uploading image to VNM TV. Please try again!", text());
        assertEquals(0, db.getImages(MediaTestSupport.USER, "Y").size());
        Intent open = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(MyClicksTab.class.getName(), open.getComponent().getClassName());
        assertEquals("Some error occurred. Please try again later.", open.getStringExtra("message"));
    }

    @Test
    public void foregroundUploadShowsSuccessOrFailed() throws Exception {
        File picture = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, stamp, "N");
        File video = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 2, stamp, "N");
        // UploadtoServer is given a set-up MyClicksTab, on which its progress and result dialogs
        // appear.
        MyClicksTab screen = Robolectric.buildActivity(MyClicksTab.class).setup().get();

        new UploadtoServer(screen).uploadImageFile(picture.getAbsolutePath(), "Bridge opening", MediaTestSupport.USER);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        AlertDialog success = result();
        assertEquals("Success", shadowOf(success).getTitle());
        assertEquals("Your image has been successfully uploaded", shadowOf(success).getMessage());
        assertEquals(1, db.getImages(MediaTestSupport.USER, "Y").size());

        // The video goes with user 9999, so this second upload is expected to end in the Failed
        // dialog.
        new UploadtoServer(screen).uploadFile(video.getAbsolutePath(), new File(video.getParent(), "thumb_" + stamp + ".jpeg")
                .getAbsolutePath(), "Bridge opening", "9999");
        AlertDialog failed = result();
        assertEquals("Failed", shadowOf(failed).getTitle());
        assertEquals("Your video has not uploaded", shadowOf(failed).getMessage());
        assertEquals(0, db.getVideos(MediaTestSupport.USER, "Y").size());
    }

    private AlertDialog result() throws Exception {
        // Polls until the latest alert dialog is no longer the ProgressDialog, meaning the result
        // dialog has replaced it.
        TestServer.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String title() {
        Notification n = shadowOf(notifications).getNotification(0);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private String text() {
        Notification n = shadowOf(notifications).getNotification(0);
        // Gives null both before any notification is posted and when it has no text, so "100%
        // uploaded".equals(text()) can be polled from the start.
        return n == null || n.extras.getCharSequence(Notification.EXTRA_TEXT) == null ? null
                : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}

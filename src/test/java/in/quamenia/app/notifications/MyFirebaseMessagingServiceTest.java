/*
 * A single end-to-end Robolectric test follows one set of pushed messages from the home screen's
 * badge, through the system notification panel, to NotificationListActivity and the screens its
 * rows open. deliver() plays the role of Firebase: it runs handleIntent on a thread of its own and
 * then drains the main looper so the service's posted work is done. openList() starts the list
 * from the intent an earlier click produced and waits for its asynchronous load. rows() lays out
 * the RecyclerView so its row views exist. The test steps depend on their order: messages sent
 * while the list is closed go to the panel, and those sent while it is open go straight into the
 * list.
 */
package in.quamenia.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.VideoPlayActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager records every posted notification, keyed by its id, and the test
     * reads the notifications back from it.
     */
    private final NotificationManager panel = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void messageIsStoredPostedListedAndOpened() throws Exception {
        TestServer.start();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        TextView badge = (TextView) home.get().findViewById(R.id.main_notification_badge);
        // No messages exist yet, so the unread badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());

        // the bell opens the list, which shows "nothing" while there are no messages
        ((View) badge.getParent()).performClick();
        // The click on the badge's parent, the bell, must start the list, which the test then
        // builds from that same intent.
        ActivityController<NotificationListActivity> empty = openList(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, empty.get().findViewById(R.id.llNothing).getVisibility());
        assertEquals(View.GONE, empty.get().findViewById(R.id.listNotification).getVisibility());
        empty.pause().stop().destroy();

        // with the list closed, messages go to the system panel, the image fetched from the server
        deliver("Flood alert", "River level rising at the old bridge", "vid-flood", "http://test.media-portal.example/images/flood.png");
        Thread.sleep(1100); // a later second, so the list can tell them apart
        deliver("Election results", "Counting starts at 8", null, null);
        // The two messages sent while the list was closed sit under notification ids 0 and 1, in
        // the order they were delivered.
        Notification flood = shadowOf(panel).getNotification(0);
        assertEquals("Flood alert", String.valueOf(flood.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("River level rising at the old bridge", String.valueOf(flood.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // A big picture is present only because the message carried an image URL, which the
        // service fetched from the stub server.
        assertNotNull(flood.extras.getParcelable(Notification.EXTRA_PICTURE));
        // A message with a video id opens VideoPlayActivity and passes that id as "videoId"; the
        // message without one, checked just below, opens the list instead.
        Intent tap = shadowOf(flood.contentIntent).getSavedIntent();
        assertEquals(VideoPlayActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("vid-flood", tap.getStringExtra("videoId"));
        assertEquals(NotificationListActivity.class.getName(),
                shadowOf(shadowOf(panel).getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());

        // Pausing and resuming the home screen makes it count the unread messages again, so the
        // badge now shows the two just delivered.
        home.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // with the list open, a message goes to its top at once and not to the panel
        ((View) badge.getParent()).performClick();
        ActivityController<NotificationListActivity> list = openList(shadowOf(app).getNextStartedActivity());
        // Opening the list has cleared the panel, and the message sent next does not add anything
        // to it.
        assertEquals(0, shadowOf(panel).size());
        Thread.sleep(1100);
        deliver("Live: city council", "Streaming now", "vid-live", null);
        assertEquals(0, shadowOf(panel).size());
        List<View> rows = rows(list);
        assertEquals(Arrays.asList("Live: city council", "Election results", "Flood alert"), titles(rows));
        // Row 2 is the oldest message, the flood alert, about two seconds old by now, and it is
        // still shown as "Just now".
        assertEquals("Just now", ((TextView) rows.get(2).findViewById(R.id.tvTime)).getText().toString());

        // a tap marks it read, opens its video and reloads the list
        rows.get(0).performClick();
        // Tapping the row starts the video with the message's id and finishes the list, which
        // starts a fresh copy of itself that the test opens next.
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("vid-live", video.getStringExtra("videoId"));
        assertTrue(list.get().isFinishing());
        list = openList(shadowOf(app).getNextStartedActivity());
        rows = rows(list);
        // A message that has been read is drawn in Grey_500, and one not yet read stays black.
        assertEquals(app.getResources().getColor(R.color.Grey_500), title(rows.get(0)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.black), title(rows.get(1)).getCurrentTextColor());

        // one without a video opens the home screen
        rows.get(1).performClick();
        // The election message carries no video, so tapping it starts MainActivity.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        home.pause().resume();
        // Of the three messages, the two tapped are now read, which leaves only the flood alert to
        // count on the badge.
        assertEquals("1", badge.getText().toString());
    }

    /** Firebase hands the message's extras to handleIntent on a thread of its own. */
    private static void deliver(String title, String body, String videoId, String image) throws Exception {
        // The title and body go in under the "gcm.notification." keys Firebase uses in a
        // MESSAGING_EVENT intent, while the video id and image are plain data keys, added only
        // when given.
        final Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
        if (videoId != null) {
            message.putExtra("video_id", videoId);
        }
        if (image != null) {
            message.putExtra("image", image);
        }
        // A new service is set up for each message, so no state is carried from one delivery to
        // the next inside the service object.
        final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A one-slot array carries any Throwable out of the worker thread, so the failure is
        // reported by the assertion on the test thread.
        final Throwable[] failed = new Throwable[1];
        final Thread firebase = new Thread(() -> {
            try {
                service.handleIntent(message);
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        firebase.start();
        // The test waits for the thread to end, then runs whatever the service posted to the main
        // looper; without this step the notification or list update would not be there yet.
        TestServer.waitFor(() -> !firebase.isAlive());
        ShadowLooper.idleMainLooper();
        assertNull(failed[0]);
    }

    private static ActivityController<NotificationListActivity> openList(Intent intent) throws Exception {
        assertEquals(NotificationListActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<NotificationListActivity> list = Robolectric.buildActivity(NotificationListActivity.class, intent).setup();
        // The list loads asynchronously and ends in one of two states: the "nothing" view is
        // shown, or the RecyclerView has an adapter set.
        TestServer.waitFor(() -> list.get().findViewById(R.id.llNothing).getVisibility() == View.VISIBLE
                || ((RecyclerView) list.get().findViewById(R.id.listNotification)).getAdapter() != null);
        return list;
    }

    private static List<View> rows(ActivityController<NotificationListActivity> list) {
        RecyclerView recycler = (RecyclerView) list.get().findViewById(R.id.listNotification);
        // Without measure and layout, a RecyclerView in a test creates no child views. The fixed
        // 1080 by 4000 px frame gives the three rows room, so getChildCount matches the number of
        // messages.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    private static TextView title(View row) {
        return (TextView) row.findViewById(R.id.tvTitle);
    }

    private static List<String> titles(List<View> rows) {
        List<String> titles = new ArrayList<String>();
        for (View row : rows) {
            titles.add(title(row).getText().toString());
        }
        return titles;
    }
}

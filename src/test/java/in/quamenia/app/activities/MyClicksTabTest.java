/*
 * Drives the My Clicks and My Recordings activities under Robolectric, using media rows and files
 * that MediaTestSupport stores for the signed-in user. It checks which rows each tab lists, what
 * the row menu's View, Play and Delete actions do, and how the screen reacts to storage permission
 * answers. setUp prepares device storage and signs in before each test. Each test grants or
 * withholds storage access before building the activity, because the lists load only once access
 * is held. The helpers page, rowText and choose idle the main looper and reach into the
 * ViewPager's pages, so they must be called after the activity is set up.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.quamenia.app.MediaTestSupport;
import in.quamenia.app.R;
import in.quamenia.app.dao.DatabaseHandler;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My Clicks and My Recordings, their two tabs from the database, View/Play and Delete. */
@RunWith(RobolectricTestRunner.class)
public class MyClicksTabTest {

    /**
     * Both storage permissions, in the order the activity requests them; the request and grant
     * calls below compare against this exact array.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Robolectric's application, shared by the database, file storage and permission shadows in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts with storage present and the same user signed
     * in.
     */
    @Before
    public void setUp() throws Exception {
        MediaTestSupport.deviceStorage();
        MediaTestSupport.signIn(app);
    }

    @Test
    public void tabsListTheUsersClicksWhichOpenInAViewerAndDelete() throws Exception {
        // Access is granted before the activity is built, so its first load can read the tabs'
        // rows.
        shadowOf(app).grantPermissions(STORAGE);
        // Kept to check the deletion later: its parent folder, named after the timestamp, must go
        // with the row.
        File pending = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, "20240101_100000", "N");
        MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, "20240102_100000", "Y");
        // Same flag as the first row but stored for another user, so the first tab's count of 1
        // shows that only the signed-in user's rows are listed.
        MediaTestSupport.storeMedia(app, "202", 5, "20240103_100000", "N");
        // setup() runs create, start and resume, so the first load has been started when get()
        // returns.
        MyClicksTab clicks = Robolectric.buildActivity(MyClicksTab.class).setup().get();
        assertEquals("My Clicks", clicks.getTitle().toString());

        // Page 0 holds only the "N" row and page 1 only the "Y" row, as the counts below show.
        RecyclerView list = page(clicks, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("IMG_20240101_100000.jpg", rowText(list, 0));
        // View hands the file to another app through a content URI, so the read-grant flag must be
        // set for the receiver to open it.
        Intent view = choose(clicks, list, 0, "View");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://in.quamenia.app.provider/external_files/Pictures/VNM/MyImages/20240101_100000/IMG_20240101_100000.jpg",
                view.getData().toString());
        assertEquals("image/jpeg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        choose(clicks, list, 0, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to delete IMG_20240101_100000.jpg ?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion reaches the list only after the main looper runs the queued work.
        shadowOf(clicks.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, new DatabaseHandler(app).getImages(MediaTestSupport.USER, "N").size());
        assertFalse(pending.getParentFile().exists());

        ((ViewPager) clicks.findViewById(R.id.my_tabs_pager)).setCurrentItem(1);
        // After switching to the second page, page() idles first so the pager has laid out that
        // page before its list is read.
        list = page(clicks, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("IMG_20240102_100000.jpg", rowText(list, 0));
        // On this page a tap opens the viewer at once, with no action menu in between.
        MediaTestSupport.tapRow(list, 0);
        assertTrue(shadowOf(clicks).getNextStartedActivity().getData().getPath().endsWith("/IMG_20240102_100000.jpg"));
    }

    @Test
    public void recordingsPlayAVideoOrTellTheFileIsGone() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        File video = MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 2, "20240104_100000", "N");
        // The row is stored but its file deleted, giving a row whose Play must report the missing
        // file.
        MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 2, "20240105_100000", "N").delete();
        MyRecordingsTab recordings = Robolectric.buildActivity(MyRecordingsTab.class).setup().get();
        RecyclerView list = page(recordings, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // The order of the two rows is not fixed here, so the playable row's index is found by its
        // name and the other one is 1 - playable.
        int playable = rowText(list, 0).equals(video.getName()) ? 0 : 1;
        Intent play = choose(recordings, list, playable, "Play");
        assertEquals("video/mp4", play.getType());
        assertTrue(play.getData().toString().endsWith("/MyVideos/20240104_100000/VID_20240104_100000.mp4"));
        // Play on the missing file starts nothing and only shows a toast; choose then returns
        // null.
        choose(recordings, list, 1 - playable, "Play");
        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageAccessTheTabAsksAndHandlesEachAnswer() throws Exception {
        MediaTestSupport.storeMedia(app, MediaTestSupport.USER, 5, "20240106_100000", "N");
        MyClicksTab clicks = Robolectric.buildActivity(MyClicksTab.class).setup().get();
        // Without a grant, building the activity requests both permissions and leaves the list
        // without an adapter.
        ShadowActivity.PermissionsRequest request = shadowOf(clicks).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertNull(page(clicks, 0).getAdapter());

        // -1 is PERMISSION_DENIED for both; with no rationale to show, the activity offers a way
        // to Settings.
        clicks.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{-1, -1});
        assertEquals("go to Settings", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Turning on the rationale makes the next denial take the other branch: an explanatory
        // dialog whose negative button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        clicks.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{-1, -1});
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to read or write the storage", shadowOf(again).getTitle());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(clicks.getMainLooper()).idle();
        // A new request object proves the permissions were requested a second time.
        assertNotSame(request, shadowOf(clicks).getLastRequestedPermission());
        assertArrayEquals(STORAGE, shadowOf(clicks).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        // 0 is PERMISSION_GRANTED; this answer makes the activity load its rows, so the stored one
        // appears.
        clicks.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{0, 0});
        assertEquals(1, page(clicks, 0).getAdapter().getItemCount());
    }

    /**
     * Idles the main looper so pending pager and adapter work has run, then reads the RecyclerView
     * in the pager's child at that index; it assumes the pager has created that many child pages.
     */
    private static RecyclerView page(Activity tabs, int position) {
        shadowOf(tabs.getMainLooper()).idle();
        return (RecyclerView) ((ViewPager) tabs.findViewById(R.id.my_tabs_pager)).getChildAt(position).findViewById(R.id.recycle);
    }

    private static String rowText(RecyclerView list, int position) {
        // findViewByPosition returns only rows the layout manager has laid out, so the row must be
        // on screen.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.text)).getText().toString();
    }

    /** Taps the row and the menu's action; returns the activity that started, if any. */
    private static Intent choose(Activity tabs, RecyclerView list, int position, String action) {
        MediaTestSupport.tapRow(list, position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Every menu item with a matching label is clicked; if none matches, nothing is clicked.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (action.equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous one; it is null when the action started none.
        return shadowOf(tabs).getNextStartedActivity();
    }
}

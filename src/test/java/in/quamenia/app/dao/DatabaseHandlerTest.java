/*
 * Checks the app's SQLite helper directly: notifications, the signed-in user row, stored image and
 * video records, and the upgrade from schema version 7. Each test builds a DatabaseHandler on the
 * test application and reads results back through the handler's own getters. Where no getter
 * exposes the uploaded_date column, uploadedDate queries it with raw SQL. The upgrade test writes
 * a version 7 file by hand under the handler's database name before the handler opens it, then
 * deletes the file so the next loop pass starts from nothing.
 */
package in.quamenia.app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import in.quamenia.app.dto.NotificationDTO;

import java.util.List;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.dto.ImageDTO;
import in.quamenia.app.dto.VideoDTO;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Read when JUnit creates the test instance, which it does once for each test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationsListNewestFirstAndCountOnlyUnread() throws Exception {
        DatabaseHandler db = new DatabaseHandler(app);
        // A new database has no notifications and no unread ones.
        assertEquals(0, db.getCountOfAllUnreadNotifications());
        assertEquals(0, db.getAllNotifications(app).size());

        // addNotifications returns the new row id. It is kept to compare with getId and to change
        // the read flag later.
        long older = db.addNotifications(notification("Older", "2024-03-09 23:59:59", "vid-1", "N"));
        db.addNotifications(notification("Newer", "2024-03-10 08:00:00", null, "N"));
        // a message without a title is stored with no time and no unread flag
        db.addNotifications(notification(null, null, null, null));

        // The list is newest first by the stored time string. The row with a null time sorts after
        // both dated rows.
        List<NotificationDTO> all = db.getAllNotifications(app);
        assertEquals(3, all.size());
        assertEquals("Newer", all.get(0).getNotificationTitle());
        assertNull(all.get(0).getVideoId());
        NotificationDTO first = all.get(1);
        assertEquals(String.valueOf(older), first.getId());
        assertEquals("Older", first.getNotificationTitle());
        assertEquals("Body of Older", first.getNotificationMessage());
        assertEquals("vid-1", first.getVideoId());
        assertEquals("2024-03-09 23:59:59", first.getDateTime());
        assertEquals("N", first.getIsRead());
        assertNull(all.get(2).getNotificationTitle());
        // Only the two rows stored with "N" count as unread; the row with a null flag is not
        // counted.
        assertEquals(2, db.getCountOfAllUnreadNotifications());

        // changeNotificationReadStatus returns the number of rows changed: 1 for an existing id, 0
        // for an id with no row.
        assertEquals(1, db.changeNotificationReadStatus(String.valueOf(older), "Y"));
        assertEquals(0, db.changeNotificationReadStatus("999", "Y"));
        assertEquals(1, db.getCountOfAllUnreadNotifications());
        // The older row is still second after the change, because the order depends on time and
        // not on the read flag.
        assertEquals("Y", db.getAllNotifications(app).get(1).getIsRead());
    }

    private static NotificationDTO notification(String title, String dateTime, String videoId, String isRead) {
        NotificationDTO n = new NotificationDTO();
        n.setNotificationTitle(title);
        n.setNotificationMessage("Body of " + title);
        n.setDateTime(dateTime);
        n.setVideoId(videoId);
        n.setIsRead(isRead);
        return n;
    }

    private static UserInfoDTO user(String userId, String email, String fcmId) {
        UserInfoDTO u = new UserInfoDTO();
        u.setUserId(userId);
        u.setEmailId(email);
        u.setFcmId(fcmId);
        return u;
    }

    @Test
    public void userRowsAreUpdatedInPlaceAndASignedOutUserKeepsOnlyItsId() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

        // token registration, then sign-in for the same id: one row, the token kept
        db.insertOrUpdateUserInfo(user("41", null, "token-41"));
        // The second call for id 41 returns 1 and leaves a single row. The email is filled in, and
        // the null token does not overwrite the stored one.
        assertEquals(1, db.insertOrUpdateUserInfo(user("41", "first@example.com", null)));
        assertEquals(1, db.getAllSignInEntries().size());
        assertEquals("token-41", db.getFCMID("41"));
        assertEquals("first@example.com", db.getUserDetails().getEmailId());
        // updateDpName returns the number of rows changed, and the new picture name shows up in
        // getUserDetails.
        assertEquals(1, db.updateDpName("41", "41.jpg"));
        assertEquals("41.jpg", db.getUserDetails().getProfilePicName());

        // signed out: no active user or token, but the last id stays for the next sign-in
        assertEquals(1, db.deactivateUserProfile("41"));
        assertEquals("", db.getUserID());
        assertEquals("", db.getFCMID("41"));
        assertEquals("41", db.getLastUserID());
        assertEquals("token-41", db.getUserInfoFromDB("41").getFcmId());

        // signing in again makes the row active again; a new token replaces the old one
        db.insertOrUpdateUserInfo(user("41", "first@example.com", null));
        // updateFCMId changes the one row, and the reactivated row is again the current user for
        // getUserID.
        assertEquals(1, db.updateFCMId("41", "token-41b"));
        assertEquals("41", db.getUserID());
        assertEquals("token-41b", db.getFCMID("41"));
    }

    @Test
    public void mediaRowsAreMarkedUploadedAndDeletedOnlyByTheirOwner() {
        DatabaseHandler db = new DatabaseHandler(app);
        // Only owner 101 has a user row, so getUserID below returns 101. Owner 202's media rows
        // exist without a user row.
        db.insertOrUpdateUserInfo(user("101", "known.user@example.com", null));
        for (String owner : new String[]{"101", "202"}) {
            ImageDTO image = new ImageDTO();
            image.setUserId(owner);
            image.setImageFilename("/p/IMG_" + owner + ".jpg");
            assertTrue(db.insertInImages(image));
            VideoDTO video = new VideoDTO();
            video.setUserId(owner);
            video.setVideoFilename("/p/VID_" + owner + ".mp4");
            assertTrue(db.insertInVideos(video));
        }
        // An unknown file name gives an empty string.
        assertEquals("", db.getImageId("/p/IMG_9.jpg"));
        String image = db.getImageId("/p/IMG_101.jpg");
        String video = db.getVideoId("/p/VID_101.mp4");
        // The helper returns "no row" when nothing matches, so a null here means the row exists
        // but has not been marked uploaded.
        assertNull(uploadedDate(db, "image_details WHERE image_id = " + image));
        assertEquals(1, db.updateImageUploaded(image));
        assertEquals(0, db.updateImageUploaded("99"));
        // The pattern checks that the stamp is a full date and time to the second, not its value.
        assertTrue(uploadedDate(db, "image_details WHERE image_id = " + image).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The flag argument filters by upload state: the marked image is returned for "Y", and
        // owner 101's untouched video is returned for "N".
        assertEquals("Y", db.getImages("101", "Y").get(0).getIsUploaded());
        assertEquals("/p/VID_101.mp4", db.getVideos(db.getUserID(), "N").get(0).getVideoFilename());

        // A delete needs the owner to match: the wrong owner changes 0 rows and the right one
        // changes 1. Owner 202's two rows stay.
        assertEquals(0, db.deleteImage(image, "202"));
        assertEquals(1, db.deleteImage(image, "101"));
        assertEquals(0, db.deleteVideo(video, "202"));
        assertEquals(1, db.deleteVideo(video, "101"));
        assertEquals(0, db.getImages("101").size() + db.getVideos("101").size());
        assertEquals(2, db.getImages("202").size() + db.getVideos("202").size());
    }

    @Test
    public void upgradeFromOlderSchemasKeepsRowsAndIds() {
        // version 7 without fcm_id or a notifications table, then version 7 with both
        for (boolean withFcm : new boolean[]{false, true}) {
            // The database folder may not exist before any database has been opened, and
            // openOrCreateDatabase needs it.
            app.getDatabasePath("vnm_db").getParentFile().mkdirs();
            // Opened without the handler, so the handler later meets an existing file at version 7
            // and upgrades it to the 8 checked below.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("vnm_db"), null);
            // The user table has fcm_id only in the second pass, so the upgrade is checked both
            // with the column missing and with it present.
            old.execSQL("CREATE TABLE sign_in_details (sr_no INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, email_id TEXT, "
                    + "access_id TEXT, " + (withFcm ? "fcm_id TEXT, " : "") + "display_name TEXT, profile_pic_name TEXT, gender TEXT, is_active TEXT)");
            old.execSQL("CREATE TABLE video_details (video_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, video_title TEXT, "
                    + "video_file_name TEXT, thumbnail_file_name TEXT, created_date TEXT, uploaded_date TEXT, is_uploaded TEXT)");
            old.execSQL("CREATE TABLE image_details (image_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, image_title TEXT, "
                    + "image_file_name TEXT, created_date TEXT, uploaded_date TEXT, is_uploaded TEXT)");
            old.execSQL("CREATE TABLE callouts (sr_no INTEGER PRIMARY KEY AUTOINCREMENT, callout_code TEXT, is_seen TEXT)");
            old.execSQL("INSERT INTO sign_in_details (user_id, email_id, access_id, display_name, gender, is_active"
                    + (withFcm ? ", fcm_id" : "") + ") VALUES ('101', 'known.user@example.com', 'acc', 'Known User', 'Male', 'Y'"
                    + (withFcm ? ", 'token-101'" : "") + ")");
            // Explicit ids 7 and 9 let the checks below see that ids survive the upgrade.
            old.execSQL("INSERT INTO video_details VALUES (7, '101', 'VID_7.mp4', '/p/VID_7.mp4', '/p/thumb_7.jpeg', '2024-01-01 10:00:00', NULL, 'N')");
            old.execSQL("INSERT INTO image_details VALUES (9, '101', 'IMG_9.jpg', '/p/IMG_9.jpg', '2024-01-01 10:00:00', '2024-01-02 10:00:00', 'Y')");
            old.execSQL("INSERT INTO callouts (callout_code, is_seen) VALUES ('home', 'Y')");
            if (withFcm) {
                old.execSQL("CREATE TABLE notifications (sr_no INTEGER PRIMARY KEY AUTOINCREMENT, notification_title TEXT, "
                        + "notification_message TEXT, notification_image TEXT, video_id TEXT, is_read TEXT, datetime TEXT)");
                // The notifications table and its unread row exist only in the second pass, which
                // is why the unread count below is 1 or 0.
                old.execSQL("INSERT INTO notifications VALUES (3, 'Live now', 'Watch', NULL, 'v1', 'N', '2024-01-01 10:00:00')");
            }
            // setVersion stores the schema version that the handler compares with its own when it
            // opens the file.
            old.setVersion(7);
            old.close();

            DatabaseHandler db = new DatabaseHandler(app);
            UserInfoDTO user = db.getUserDetails();
            assertEquals("101|known.user@example.com|acc|Known User|Male|Y", user.getUserId() + "|" + user.getEmailId() + "|"
                    + user.getAccessId() + "|" + user.getDisplayName() + "|" + user.getGender() + "|" + user.getIsActive());
            // Without an fcm_id column, the token reads back as an empty string.
            assertEquals(withFcm ? "token-101" : "", db.getFCMID("101"));
            assertEquals("7", db.getVideoId("/p/VID_7.mp4"));
            assertEquals("2024-01-02 10:00:00", uploadedDate(db, "image_details WHERE image_id = 9"));
            assertTrue(db.getIsSeen("home"));
            assertEquals(withFcm ? 1 : 0, db.getCountOfAllUnreadNotifications());
            VideoDTO next = new VideoDTO();
            next.setUserId("101");
            next.setVideoFilename("/p/VID_8.mp4");
            // A video added after the upgrade gets id 8, one past the kept 7, so the id sequence
            // carries on from the old rows.
            db.insertInVideos(next);
            assertEquals("8", db.getVideoId("/p/VID_8.mp4"));
            assertEquals(8, db.getReadableDatabase().getVersion());
            assertFalse(db.isTableExists(null, "temp_video_details", true));
            // Closing before deleting lets deleteDatabase remove the file, so the next pass writes
            // its old schema into a new file.
            db.close();
            app.deleteDatabase("vnm_db");
        }
    }

    /**
     * Returns uploaded_date from the first row that the caller's table and where clause select, or
     * "no row" if there is none. The finally block closes the cursor even if reading fails.
     */
    private static String uploadedDate(DatabaseHandler db, String tableAndWhere) {
        Cursor row = db.getReadableDatabase().rawQuery("SELECT uploaded_date FROM " + tableAndWhere, null);
        try {
            return row.moveToFirst() ? row.getString(0) : "no row";
        } finally {
            row.close();
        }
    }
}

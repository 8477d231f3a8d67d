package in.quamenia.app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import in.quamenia.app.dto.NotificationDTO;

import java.util.List;
import in.quamenia.app.dto.UserInfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationsListNewestFirstAndCountOnlyUnread() throws Exception {
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals(0, db.getCountOfAllUnreadNotifications());
        assertEquals(0, db.getAllNotifications(app).size());

        long older = db.addNotifications(notification("Older", "2024-03-09 23:59:59", "vid-1", "N"));
        db.addNotifications(notification("Newer", "2024-03-10 08:00:00", null, "N"));
        // a message without a title is stored with no time and no unread flag
        db.addNotifications(notification(null, null, null, null));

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
        assertEquals(2, db.getCountOfAllUnreadNotifications());

        assertEquals(1, db.changeNotificationReadStatus(String.valueOf(older), "Y"));
        assertEquals(0, db.changeNotificationReadStatus("999", "Y"));
        assertEquals(1, db.getCountOfAllUnreadNotifications());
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
        assertEquals(1, db.insertOrUpdateUserInfo(user("41", "first@example.com", null)));
        assertEquals(1, db.getAllSignInEntries().size());
        assertEquals("token-41", db.getFCMID("41"));
        assertEquals("first@example.com", db.getUserDetails().getEmailId());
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
        assertEquals(1, db.updateFCMId("41", "token-41b"));
        assertEquals("41", db.getUserID());
        assertEquals("token-41b", db.getFCMID("41"));
    }
}

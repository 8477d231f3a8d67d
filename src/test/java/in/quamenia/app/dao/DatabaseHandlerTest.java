package in.quamenia.app.dao;

import static org.junit.Assert.assertEquals;

import in.quamenia.app.dto.UserInfoDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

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

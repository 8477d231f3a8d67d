package in.quamenia.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;

import in.quamenia.app.TestServer;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Test
    public void refreshedTokenIsCheckedSentAndStoredWithTheServersUserId() throws Exception {
        TestServer.start();
        final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

        // as Firebase does when it has issued a token
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        TestServer.waitFor(() -> Utils.isDefined(db.getUserID()));

        UserInfoDTO stored = db.getUserDetails();
        assertTrue(stored.getUserId().matches("\\d+"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored.getFcmId());
        assertEquals("Y", stored.getIsActive());
    }
}

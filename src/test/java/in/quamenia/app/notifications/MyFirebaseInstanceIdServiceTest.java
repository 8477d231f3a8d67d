/*
 * Robolectric tests that call MyFirebaseInstanceIdService.onTokenRefresh against the stub
 * TestServer and then inspect what DatabaseHandler holds. A token the server accepts ends up
 * stored with a numeric user id from the server, the current Firebase token and the active flag
 * "Y". A token the server refuses is checked through exactly one AsyncTask, and no user id is
 * stored.
 */
package in.quamenia.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import in.quamenia.app.TestServer;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Test
    public void refreshedTokenIsCheckedSentAndStoredWithTheServersUserId() throws Exception {
        TestServer.start();
        final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

        // as Firebase does when it has issued a token
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // The token is sent in the background, so the test polls until a user id shows up in the
        // database before reading the stored row.
        TestServer.waitFor(() -> Utils.isDefined(db.getUserID()));

        UserInfoDTO stored = db.getUserDetails();
        // The user id must be made only of digits, one or more, as the server hands it out.
        assertTrue(stored.getUserId().matches("\\d+"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored.getFcmId());
        assertEquals("Y", stored.getIsActive());
    }

    @Test
    public void aTokenTheInfoServiceRefusesIsCheckedOnceAndNotSent() throws Exception {
        TestServer.start();
        // Puts a token string the info service refuses under the "token" key of the
        // FirebaseInstanceId preferences, using a synchronous commit so the value is in place
        // before the service runs.
        RuntimeEnvironment.getApplication().getSharedPreferences(FirebaseInstanceId.PREFS, Context.MODE_PRIVATE)
                .edit().putString("token", "not-a-registration-token").commit();
        AtomicInteger checks = new AtomicInteger();
        // Every AsyncTask started from now on passes through this executor, which counts it and
        // then hands it to the real thread pool, so the counter equals the number of tasks the
        // service started.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            checks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });

        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        TestServer.waitFor(() -> checks.get() > 0);
        // For three seconds the test keeps draining the main looper, so a retry or a second task
        // started by a late answer would still raise the count before the check below.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            TestServer.waitFor(() -> true); // the answers arrive on the main looper
            Thread.sleep(50);
        }
        assertEquals(1, checks.get());
        // An empty user id shows that nothing from the refused token reached the database.
        assertEquals("", new DatabaseHandler(RuntimeEnvironment.getApplication()).getUserID());
    }
}

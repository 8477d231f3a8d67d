/*
 * Tests the profile screen inside MainActivity against TestServer and a real DatabaseHandler, in
 * both the signed-in and the signed-out state. Signed-in state is set up the way sign-in leaves
 * it: a server record for the token, a stored active user, and a saved picture file. The test then
 * checks the shown details, the links out, and sign-out. The signed-out tests check that the
 * screen registers the install's token once and stores the user id the server returns, and that a
 * token the service refuses is checked once and never stored.
 */
package in.quamenia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.activities.SignInActivity;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private Application app;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        // Each test starts the server and opens a DatabaseHandler on the Robolectric application,
        // so the tests and the activity share the same database.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(app);
    }

    private MainActivity openProfile() {
        // The main looper is idled after the click so the fragment transaction and its posted UI
        // updates finish before any view is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.spaceNavigationView.findViewWithTag("Profile").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInProfileShowsUserOpensItsScreensAndSignsOut() throws Exception {
        // the user as sign-in leaves it: stored, active, with its downloaded picture, and on the
        // server, which keeps this install's token on that user
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is bound to user 102 on the server through the real Retrofit interface, so the
        // server's state matches what sign-in would leave.
        assertEquals("102", YouTubeClient.getRetrofit().create(YouTubeInterface.class).updateFcmId("102", token).execute().body().getUser_id());
        UserInfoDTO user = new UserInfoDTO();
        user.setUserId("102");
        user.setEmailId("profile.reader@example.com");
        user.setDisplayName("Profile Reader");
        user.setFcmId(token);
        // The picture name stored here matches the file saved below into the user_profile folder,
        // which is where the profile screen loads it from.
        user.setProfilePicName("7001.jpg");
        db.insertOrUpdateUserInfo(user);
        // A solid red 8 by 8 bitmap makes the centre pixel easy to check once it has been loaded
        // back.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Utils.saveBitmap(app, picture, "7001.jpg", "user_profile");

        MainActivity main = openProfile();
        assertEquals("My Profile", main.getTitle().toString());
        assertEquals("Sign out", text(main, R.id.login));
        assertEquals("Profile Reader", text(main, R.id.profile_name));
        assertEquals("profile.reader@example.com", text(main, R.id.profile_email));
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.profile_image)).getDrawable()).getBitmap();
        assertTrue(Color.red(shown.getPixel(4, 4)) > 240 && Color.green(shown.getPixel(4, 4)) < 16); // JPEG, so nearly red

        main.findViewById(R.id.myvideo).performClick();
        assertEquals(MyRecordingsTab.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.myimage).performClick();
        assertEquals(MyClicksTab.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.subscribe).performClick();
        Intent subscribe = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, subscribe.getAction());
        assertTrue(subscribe.getData().toString().startsWith("https://www.youtube.com/"));
        main.findViewById(R.id.invite).performClick();
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("id=in.quamenia.app"));

        // Sign-out must hide the details, clear the active user, mark user 102 inactive while
        // keeping its row, delete the saved picture, and clear main.userInfo.
        main.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign in", text(main, R.id.login));
        assertEquals(View.GONE, main.findViewById(R.id.logindetail).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.myvideo).getVisibility());
        assertNull(db.getUserDetails());
        assertEquals("N", db.getUserInfoFromDB("102").getIsActive());
        assertFalse(Utils.isFileExists(app, "7001.jpg", "user_profile"));
        assertNull(main.userInfo);

        // signed out stays signed out: the token, sent again without a user, gets an id of its own
        main.spaceNavigationView.findViewWithTag("Home").performClick();
        main.spaceNavigationView.findViewWithTag("Profile").performClick();
        // Coming back to Profile while signed out sends the token again, and the wait ends once
        // the server's new user id is stored.
        TestServer.waitFor(() -> Utils.isDefined(db.getUserID()));
        main.spaceNavigationView.findViewWithTag("Home").performClick();
        main.spaceNavigationView.findViewWithTag("Profile").performClick();
        // The second visit checks that the stored id does not bring user 102 back as signed in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign in", text(main, R.id.login));
        assertEquals("N", db.getUserInfoFromDB("102").getIsActive());
    }

    @Test
    public void signedOutProfileRegistersTheTokenAndOffersSignIn() throws Exception {
        MainActivity main = openProfile();
        assertEquals("Sign in", text(main, R.id.login));
        assertEquals(View.GONE, main.findViewById(R.id.logindetail).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.myimage).getVisibility());

        // no token stored: the fragment checks it and stores the user id the server gives it
        TestServer.waitFor(() -> Utils.isDefined(db.getUserID()));
        // The FCM id stored under the returned user id must be this install's token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), db.getFCMID(db.getUserID()));

        main.findViewById(R.id.login).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTokenTheServiceRefusesIsCheckedOnceAndNotRegistered() throws Exception {
        // A token value the service refuses is written into the preferences named by
        // FirebaseInstanceId.PREFS before the screen opens.
        app.getSharedPreferences(FirebaseInstanceId.PREFS, 0).edit().putString("token", "not-a-token").commit();
        // Every AsyncTask runnable is recorded and still run on the real thread pool. The
        // copy-on-write list lets the test read it while a pool thread may be adding to it.
        List<Runnable> checks = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(check -> {
            checks.add(check);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(check);
        });
        openProfile();
        // The recorded runnable is treated as a Future so the test can wait until the first check
        // has fully finished.
        TestServer.waitFor(() -> !checks.isEmpty() && ((Future<?>) checks.get(0)).isDone());
        // The sleeps and the idle give any follow-up task time to be submitted. A count of one
        // shows the refused token was checked only once, and the undefined user id shows nothing
        // was registered.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, checks.size());
        assertFalse(Utils.isDefined(db.getUserID()));
    }
}

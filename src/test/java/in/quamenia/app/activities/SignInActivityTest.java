/*
 * Runs SignInActivity's Google sign-in flow under Robolectric against the TestServer and the app's
 * local database. A new account fills in the details dialog and is registered with an uploaded
 * profile picture. A cancelled or offline sign-in is handled before a known account signs in, and
 * the details dialog survives a recreation. setUp first lets the Firebase token service register
 * this install, so the database already holds a user id the server gave to the token before any
 * test signs in. Each test supplies the sign-in screen's answer with receiveResult and an Intent
 * built by account, then waits on server-driven outcomes with TestServer.waitFor.
 */
package in.quamenia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.iid.FirebaseInstanceId;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.notifications.MyFirebaseInstanceIdService;
import in.quamenia.app.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private Application app;
    /**
     * Set in setUp; it reads the same database the activities write, so tests check what was
     * stored.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(app);
        // What the host does when Firebase issues this install's token: the user id comes back.
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // The token's registration answers asynchronously; tests start only once a user id is
        // stored.
        TestServer.waitFor(() -> Utils.isDefined(db.getUserID()));
    }

    /** The sign-in screen's answer: the account's extras, as Google's sign-in screen returns them. */
    private static Intent account(String email, String name, String photoUrl) {
        // The id is "1" followed by the current nanoTime, so each call gives a different account
        // id.
        Intent data = new Intent().putExtra(GoogleSignInAccount.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, name).putExtra(GoogleSignInAccount.EXTRA_ID, "1" + System.nanoTime());
        // The photo extra is added only when a URL is given, so a null photoUrl yields an account
        // without a picture.
        return photoUrl == null ? data : data.putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, photoUrl);
    }

    private static AlertDialog dialogTitled(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the latest alert dialog only if it is showing and has the given title, else
        // null; String.valueOf turns a missing title into "null" instead of failing.
        return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    @Test
    public void newUserGivesDetailsThenIsStoredWithUploadedPictureAndMainOpens() throws Exception {
        // Kept to show that the new user takes over the id already given to this install's token.
        String tokenUserId = db.getUserID();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class)).setup().get();
        activity.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());

        String email = "new.reader" + System.nanoTime() + "@example.com";
        // receiveResult delivers the answer to the activity for the sign-in intent just started,
        // as onActivityResult would.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                account(email, "New Reader", "http://test.uploads.example/images/new-reader.png"));
        // The server lookup runs off the main thread; an account the server does not know leads to
        // the details dialog.
        TestServer.waitFor(() -> dialogTitled("Your Details") != null);
        AlertDialog details = dialogTitled("Your Details");
        assertEquals(email, ((TextView) details.findViewById(R.id.email)).getText().toString());
        assertEquals("New Reader", ((TextView) details.findViewById(R.id.name)).getText().toString());

        // OK with no gender chosen shows a snackbar and keeps the dialog open.
        details.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please select gender",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertTrue(details.isShowing());

        ((Spinner) details.findViewById(R.id.gender)).setSelection(2);
        // Selection index 2 is stored as Female, per the check below; the idle lets the spinner's
        // selection take effect before OK.
        shadowOf(Looper.getMainLooper()).idle();
        details.findViewById(R.id.btnOk).performClick();
        // The activity finishes only after registration and the picture upload complete.
        TestServer.waitFor(activity::isFinishing);

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(email, main.getStringExtra("email"));
        UserInfoDTO user = db.getUserDetails();
        assertEquals(email, user.getEmailId());
        assertEquals("Female", user.getGender());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getFcmId());
        // the server gave the token's user id to this new user; the picture is saved here and there
        assertEquals(tokenUserId, user.getUserId());
        assertEquals(user.getUserId() + ".jpg", user.getProfilePicName());
        assertTrue(Utils.isFileExists(app, user.getProfilePicName(), "user_profile"));
        // The TestServer keeps uploads under this path, grouped by user id and a profile_pic
        // folder.
        File uploaded = new File("target/stub-server/uploads/media/users/" + user.getUserId() + "/profile_pic/" + user.getProfilePicName());
        byte[] jpeg = Files.readAllBytes(uploaded.toPath());
        // Java bytes are signed, hence the & 0xff; 0xFF 0xD8 is the JPEG start-of-image marker,
        // and the length check rules out an empty or truncated file.
        assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }

    @Test
    public void failedAndOfflineSignInsThenKnownUserIsStoredAndProfileShowsServerPicture() throws Exception {
        String tokenUserId = db.getUserID();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class)).setup().get();

        // a sign-in screen that gives back no account: nothing is asked of the server
        activity.findViewById(R.id.sign_in_button).performClick();
        // A cancelled result with an empty Intent must start nothing; two seconds of main-looper
        // time give any delayed work a chance to show a dialog or finish the activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(dialogTitled("Your Details"));
        assertFalse(activity.isFinishing());

        // offline: "No Internet", and Retry once online starts the sign-in
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network infos are saved so they can be put back before Retry.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Both Wi-Fi and mobile are marked disconnected, so the activity sees no connection of
            // either kind.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        activity.findViewById(R.id.sign_in_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, the click starts no sign-in screen and shows an appcompat No Internet dialog
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.support.v7.app.AlertDialog noInternet = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(noInternet.isShowing());
        assertEquals("No Internet", ((TextView) noInternet.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Retry after the networks are restored dismisses the dialog and starts the sign-in.
        noInternet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noInternet.isShowing());
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());

        // the server knows this account: it is stored as the active user, the token's row is not
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, account("known.user@example.com", "Known User", null));
        // A known account goes straight to MainActivity without the details dialog.
        TestServer.waitFor(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        UserInfoDTO user = db.getUserDetails();
        // 101 is the id the TestServer holds for this account, and it replaces the token's user as
        // the active one.
        assertEquals("101", user.getUserId());
        assertEquals("Known User", user.getDisplayName());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getFcmId());
        // The token's own row stays in the database but is marked inactive.
        assertEquals("N", db.getUserInfoFromDB(tokenUserId).getIsActive());

        // its picture is on the server only, and the profile fetches it from there
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The Profile tab is found by its tag on the bottom navigation view.
        home.spaceNavigationView.findViewWithTag("Profile").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ImageView picture = (ImageView) home.findViewById(R.id.profile_image);
        // Each poll advances the main looper by 250 ms before checking, so the image load can be
        // delivered between polls.
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso batches its deliveries
            return picture.getDrawable() != null;
        });
        assertEquals("known.user@example.com", ((TextView) home.findViewById(R.id.profile_email)).getText().toString());
    }

    @Test
    public void theDetailsDialogOutlivesARotationAndThenRegistersTheUser() throws Exception {
        // The controller is kept so the activity can be recreated as on a rotation.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class)).setup();
        controller.get().findViewById(R.id.sign_in_button).performClick();
        String email = "turned.reader" + System.nanoTime() + "@example.com";
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(), Activity.RESULT_OK,
                account(email, "Turned Reader", null));
        TestServer.waitFor(() -> dialogTitled("Your Details") != null);

        // recreate() destroys the activity and builds a new one from saved state; controller.get()
        // then returns the new instance.
        controller.recreate();
        SignInActivity turned = controller.get();
        // the new screen signs in silently and asks the server again; the restored dialog is the only one
        TestServer.waitFor(() -> !((Dialog) ReflectionHelpers.getField(turned, "progressDialog")).isShowing());
        AlertDialog details = dialogTitled("Your Details");
        assertEquals(email, ((TextView) details.findViewById(R.id.email)).getText().toString());
        // Counting showing dialogs titled Your Details proves the new lookup did not open a second
        // copy beside the restored one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && "Your Details".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).distinct().count());

        ((Spinner) details.findViewById(R.id.gender)).setSelection(1);
        // Index 1 is stored as Male, per the last check.
        shadowOf(Looper.getMainLooper()).idle();
        details.findViewById(R.id.btnOk).performClick();
        TestServer.waitFor(turned::isFinishing);
        // The MainActivity intent from the recreated activity carries the email given before the
        // rotation.
        assertEquals(email, shadowOf(turned).getNextStartedActivity().getStringExtra("email"));
        assertEquals("Male", db.getUserDetails().getGender());
    }
}

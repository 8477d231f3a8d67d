/*
 * Checks that the notification-handling activity shows no alert when launched without
 * from_notification and shows one with it. The alert carries the message extra, and its positive
 * button starts MainActivity and finishes the handler.
 */
package in.quamenia.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import in.quamenia.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotifyActivityHandlerTest {

    @Test
    public void showsTheMessageOfANotificationAndOkGoesHome() {
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), NotifyActivityHandler.class)
                .putExtra("message", "Thank you for uploading image through the VNM TV app.");
        Robolectric.buildActivity(NotifyActivityHandler.class, plain).setup();
        // Without the from_notification flag no alert is raised, so the latest alert dialog is
        // still null here.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Copies the plain intent, so the message extra carries over, then adds the flag and a
        // status of 1.
        Intent fromNotification = new Intent(plain).putExtra("from_notification", true).putExtra("status", 1);
        NotifyActivityHandler handler = Robolectric.buildActivity(NotifyActivityHandler.class, fromNotification).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you for uploading image through the VNM TV app.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work queued by the click runs before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());
    }
}

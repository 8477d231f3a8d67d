/*
 * Drives the "No Internet" dialog on three screens against the local test server: the main list,
 * the Playlists tab and a playlist's items. Each case sets the network offline first, so the
 * screen meets no connection when it loads. connected flips the shadowed mobile network.
 * retryLoads checks the dialog text, reconnects, taps Retry and waits until the list holds ten
 * items and the dialog is gone.
 */
package in.quamenia.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.PlaylistItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RetryInternetDialogTest {

    /**
     * Changes only the mobile entry of the shadow ConnectivityManager; no Wi-Fi entry is set in
     * this file.
     */
    private static void connected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The "No Internet" dialog is showing; Retry is tapped once the connection is back; the list loads. */
    private static void retryLoads(Activity screen) throws Exception {
        // Runs queued main-thread work so the dialog raised by the screen's load is showing before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please connect to internet to continue.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Reconnecting must come before the click, because a Retry tapped while offline only
        // brings the dialog back, as the test itself checks first.
        connected(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.youtube_video_RV);
        // Polls until the adapter exists and holds ten items, which means Retry reloaded the list.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void offlineListsShowNoInternetAndRetryLoadsThemOnceConnected() throws Exception {
        TestServer.start();
        connected(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps Retry while still offline; after idling, the latest dialog must be a new one that
        // is showing, not the first.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still offline: Retry brings the dialog back.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        retryLoads(main);

        connected(false);
        // Switches to the Playlists tab through the navigation view's tagged item, which starts a
        // second load while offline.
        main.spaceNavigationView.findViewWithTag("Playlists").performClick();
        retryLoads(main);

        connected(false);
        Intent open = new Intent(main, PlaylistItemActivity.class)
                .putExtra("playlistId", "PLmnTopStories01").putExtra("title", "Top stories of the year");
        retryLoads(Robolectric.buildActivity(PlaylistItemActivity.class, open).setup().get());
    }
}

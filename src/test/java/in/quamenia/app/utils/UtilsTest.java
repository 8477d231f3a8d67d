/*
 * Checks the Utils helpers: time labels for notification stamps in the device zone and for YouTube
 * publishedAt strings in GMT, the YouTube-app check, the count badge, the internet check, and the
 * media folders and stamp formats. Time inputs are built from the current clock minus a known
 * span, so each expected label depends on the span alone. The one test that changes the default
 * time zone restores it in its finally block.
 */
package in.quamenia.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final long MIN = 60 * 1000L;
    private static final long HOUR = 60 * MIN;
    private static final long DAY = 24 * HOUR;

    @Test
    public void notificationTimeLabelsFollowTheDeviceClock() {
        TimeZone zone = TimeZone.getDefault();
        // a device well away from India, where getDateTime writes the device's own time
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-04:00"));
        try {
            assertEquals("Just now", Utils.getNotificationTimeStaus(Utils.getDateTime()));
            // Worked cases: 90 s gives About a minute ago, 7 min 40 s gives 7 Min ago (whole
            // minutes, not rounded up), 5 h 59 min gives 5 Hour ago, and 30 h gives Yesterday.
            assertEquals("About a minute ago", label(90 * 1000L));
            assertEquals("7 Min ago", label(7 * MIN + 40 * 1000L));
            assertEquals("About an hour ago", label(60 * MIN));
            assertEquals("5 Hour ago", label(5 * HOUR + 59 * MIN));
            assertEquals("Yesterday", label(30 * HOUR));
            // Ten days back is shown as day and short month, while 400 days back shows the full
            // dd-MM-yyyy date.
            assertEquals(new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 10 * DAY)),
                    label(10 * DAY));
            assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 400 * DAY)),
                    label(400 * DAY));
            // A time in the future and text that does not parse both give null rather than a
            // label.
            assertNull(label(-10 * MIN));
            assertNull(Utils.getNotificationTimeStaus("yesterday noon"));
        } finally {
            // Restores the zone so later tests in the same JVM see the original default.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void videoTimeLabelsReadYouTubePublishedAtInGmt() {
        // Formats test instants the way publishedAt is written, in GMT with a literal Z, so the
        // label does not depend on the device zone.
        SimpleDateFormat youTube = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        youTube.setTimeZone(TimeZone.getTimeZone("GMT"));
        // 15 hours and one minute back shows as "15 Hr", counted in whole hours.
        assertEquals("15 Hr", Utils.getTimeStaus(youTube.format(new Date(System.currentTimeMillis() - 15 * HOUR - MIN))));
        assertEquals("Yesterday", Utils.getTimeStaus(youTube.format(new Date(System.currentTimeMillis() - 30 * HOUR))));
        assertEquals("02-05-2024", Utils.getTimeStaus("2024-05-02T09:15:00Z"));
        // the noon hour (12:xx) is not read as midnight's
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Hours back to the latest 12:xx GMT. At 15:xx this is (15+12)%24 = 3, expecting "3 Hr".
        // At 12:xx it is 0, expecting "Just now". At 02:xx it is 14, landing on the previous day's
        // noon.
        int hours = (noon.get(Calendar.HOUR_OF_DAY) + 12) % 24;
        noon.add(Calendar.HOUR_OF_DAY, -hours);
        assertEquals(hours == 0 ? "Just now" : hours == 1 ? "About an hour ago" : hours + " Hr", Utils.getTimeStaus(youTube.format(noon.getTime())));
        assertNull(Utils.getTimeStaus("not a date"));
    }

    @Test
    public void theYouTubeAppIsNotEnabledWhereItIsNotInstalled() {
        // No YouTube app is installed in the test environment, so a plain activity gets false.
        assertFalse(Utils.isEnabled(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void badgeHidesAtZeroAndShowsAtMost99() {
        TextView badge = new TextView(RuntimeEnvironment.getApplication());
        badge.setVisibility(View.GONE);
        Utils.setupBadge(badge, 5);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
        // 150 is capped to "99", and 0 then hides the badge again.
        Utils.setupBadge(badge, 150);
        assertEquals("99", badge.getText().toString());
        Utils.setupBadge(badge, 0);
        assertEquals(View.GONE, badge.getVisibility());
        // A null view is passed to check that setupBadge returns without throwing.
        Utils.setupBadge(null, 3);
    }

    private static String label(long ago) {
        // Formats the past instant in the default zone with the yyyy-MM-dd HH:mm:ss layout that
        // getDateTime also writes, then asks for its label.
        return Utils.getNotificationTimeStaus(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - ago)));
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void internetIsThereWhenEitherNetworkIsConnectedEvenWithoutTheOther() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        int wifi = ConnectivityManager.TYPE_WIFI, mobile = ConnectivityManager.TYPE_MOBILE;

        cm.setNetworkInfo(wifi, network(wifi, false));
        cm.setNetworkInfo(mobile, network(mobile, false));
        assertFalse(Utils.checkInternetConnection(app));
        // Wi-Fi off and mobile on is enough for checkInternetConnection to report true.
        cm.setNetworkInfo(mobile, network(mobile, true));
        assertTrue(Utils.checkInternetConnection(app));

        // a Wi-Fi-only device has no mobile network at all
        cm.setNetworkInfo(mobile, null);
        // With no mobile entry and Wi-Fi off the result is false; turning Wi-Fi on alone then
        // makes it true.
        assertFalse(Utils.checkInternetConnection(app));
        cm.setNetworkInfo(wifi, network(wifi, true));
        assertTrue(Utils.checkInternetConnection(app));
    }

    @Test
    public void mediaGoesToOneFolderPerStampNamedByTypeAndStampsAreTheDevicesTime() throws Exception {
        File vnm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VNM");
        // Kind 2 goes under MyVideos, 5 under MyImages, and 3 and 4 under Temp as .mp4 and .jpg,
        // each in a folder named by the stamp, which save also creates.
        assertEquals(new File(vnm, "MyVideos/s1/VID_s1.mp4"), Utils.save(2, "s1"));
        assertTrue(new File(vnm, "MyVideos/s1").isDirectory());
        assertEquals(new File(vnm, "MyImages/s1/IMG_s1.jpg"), Utils.save(5, "s1"));
        assertEquals(new File(vnm, "Temp/s1/TEMP_s1.mp4"), Utils.save(3, "s1"));
        assertEquals(new File(vnm, "Temp/s1/TEMP_s1.jpg"), Utils.save(4, "s1"));
        assertEquals(Utils.getImageStorageDir("s1"), Utils.save(5, "s1").getParentFile());
        assertTrue(new File(Utils.getTempDir("s1"), "sub").mkdir());
        assertTrue(new File(Utils.getTempDir("s1"), "sub/TEMP_s1.jpg").createNewFile());
        // DeleteRecursive removes the temp folder along with its nested subfolder and file, and
        // leaves the video folder of the same stamp in place.
        Utils.DeleteRecursive(Utils.getTempDir("s1"));
        assertFalse(Utils.getTempDir("s1").exists());
        assertTrue(Utils.getVideoStorageDir("s1").exists());

        long now = System.currentTimeMillis();
        String stamp = Utils.getTimeStamp();
        assertTrue(stamp, stamp.matches("\\d{8}_\\d{6}"));
        // Parses the stamp back in the default zone and requires it within two seconds of the
        // clock read just before, so it is device-local time.
        assertTrue(Math.abs(new SimpleDateFormat("yyyyMMdd_HHmmss").parse(stamp).getTime() - now) < 2000);
        String dateTime = Utils.getDateTime();
        assertTrue(dateTime, dateTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime() - now) < 2000);
    }
}

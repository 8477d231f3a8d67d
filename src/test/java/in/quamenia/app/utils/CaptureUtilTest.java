/*
 * Robolectric tests of the home screen's centre button. It opens a three-item chooser, and
 * CaptureUtil then starts an ACTION_CHOOSER intent that wraps a camera capture, a video recording
 * or a gallery pick. setUp registers a fake system camera for both capture actions. The tests act
 * as that camera: they write the file behind the FileProvider URI and feed the result back to
 * MainActivity. They then check the compressed copies, the database rows stored as "N" for the
 * signed-in user, the screen started next, and that the camera's files are deleted. Other cases
 * cover a denied permission, a signed-out user, a cancelled capture, an unknown picked type, a
 * camera that is not a system app, and a tablet's gallery picker.
 */
package in.quamenia.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import in.quamenia.app.MediaTestSupport;
import in.quamenia.app.R;
import in.quamenia.app.TestServer;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.ImageDTO;
import in.quamenia.app.dto.VideoDTO;
import in.quamenia.compressor.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's centre button, through CaptureUtil, the compress tasks and the database. */
@RunWith(RobolectricTestRunner.class)
// Native decoding needs java.io opened to Robolectric on Java 17; the legacy shadows read real sizes.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CaptureUtilTest {

    /**
     * The order matters, because the grant results passed to onRequestPermissionsResult line up
     * with it, so the -1 in the fourth slot denies CAMERA.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        MediaTestSupport.deviceStorage();
        // the system camera app that CaptureUtil resolves with MATCH_SYSTEM_ONLY
        ActivityInfo camera = new ActivityInfo();
        camera.packageName = "com.example.camera";
        camera.name = "com.example.camera.Capture";
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = camera.packageName;
        camera.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // The same camera activity answers both the picture and the video capture action.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = camera;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }

    @Test
    public void photoVideoAndGalleryPickAreCompressedAndSavedForTheSignedInUser() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MediaTestSupport.signIn(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseHandler db = new DatabaseHandler(app);

        Intent camera = choose(0);
        File photo = cameraOutput(camera);
        // A 3000 by 4000 photo comes out 1080 by 1440: both sides are scaled by the same factor of
        // 0.36, which keeps the 3:4 shape within the maximum sizes.
        ImageIO.write(new BufferedImage(3000, 4000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(MyClicksTab.class.getName(), nextScreen());
        List<ImageDTO> images = db.getImages(MediaTestSupport.USER, "N");
        assertEquals(1, images.size());
        BufferedImage stored = ImageIO.read(new File(images.get(0).getImageFilename()));
        assertTrue(stored.getWidth() <= Constants.maxImageWidth && stored.getHeight() <= Constants.maxImageHeight);
        assertEquals(1080, stored.getWidth());
        assertEquals(1440, stored.getHeight());
        // After compressing, the folder the camera wrote into is deleted.
        assertFalse(photo.getParentFile().exists());

        Intent recorder = choose(1);
        File clip = MediaTestSupport.write(cameraOutput(recorder), 4096);
        shadowOf(main).receiveResult(recorder, Activity.RESULT_OK, null);
        assertEquals(MyRecordingsTab.class.getName(), nextScreen());
        List<VideoDTO> videos = db.getVideos(MediaTestSupport.USER, "N");
        assertEquals(1, videos.size());
        // The stored video keeps all 4096 bytes, gets a thumbnail file, and the camera's own clip
        // is deleted.
        assertEquals(4096, new File(videos.get(0).getVideoFilename()).length());
        assertTrue(new File(videos.get(0).getThumbnailFilename()).exists());
        assertFalse(clip.exists());

        Intent gallery = choose(2);
        Intent picker = gallery.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri picked = Uri.parse("content://com.example.gallery/media/market.jpg");
        // The gallery answers with a content URI whose stream is an 800 by 600 JPEG, registered
        // with the content resolver so the app can read it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked picture is saved in the background and then opens the description dialog
        // fragment, by which time a second image row exists.
        TestServer.waitFor(() -> main.getFragmentManager().findFragmentByTag("Alert Dialog Fragment") != null);
        assertEquals(2, db.getImages(MediaTestSupport.USER, "N").size());
    }

    @Test
    public void permissionsAnswerAndSignedOutOrCancelledOrUnknownPicks() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.spaceCentreButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Earlier started activities are cleared so the check below sees only what this test
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // The fourth result, CAMERA, is denied, so an alert titled "Unable to access camera" is
        // shown instead of the chooser.
        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0, 0, -1});
        assertEquals("Unable to access camera", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(app).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0, 0, 0});
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

        Intent camera = choose(0);
        // A cancelled capture does nothing; the test writes the file only afterwards and then
        // sends an OK result.
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", cameraOutput(camera));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // Not signed in, the photo goes no further than a "Sign in Required" alert: no image row
        // is stored and no screen is started.
        TestServer.waitFor(() -> "Sign in Required".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(0, new DatabaseHandler(app).getImages(MediaTestSupport.USER).size());
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent gallery = choose(2);
        // A picked URI the app can't take as a picture or a video ends in a toast.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/doc/7")));
        assertEquals("Please select a picture or a video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void aCameraThatIsNoSystemAppIsOfferedAndATabletsGalleryPicksPicturesAndVideos() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = app.getPackageManager().resolveActivity(new Intent(action), 0);
            // Clearing the flags makes the camera look installed by the user; its resolve info is
            // then swapped in for the system one.
            camera.activityInfo.applicationInfo.flags = 0; // installed by the user
            shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(action), "com.example.camera");
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Utils.isTablet(main));

        for (int item : new int[]{0, 1}) {
            Intent capture = choose(item);
            // For a non-system camera the wrapped intent names no component, leaving the choice to
            // the system chooser, yet the output is still a URI of the app's provider.
            assertNull(((Intent) capture.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent());
            assertEquals("in.quamenia.app.provider", ((Uri) ((Intent) capture.getParcelableExtra(Intent.EXTRA_INTENT))
                    .getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        }
        Intent picker = choose(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    /** Taps the centre button and the chooser's item; returns the chooser intent CaptureUtil started. */
    private Intent choose(int item) {
        main.findViewById(R.id.spaceCentreButton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = chooser.getListView().getAdapter();
        // The chooser's three items come in a fixed order: 0 takes a picture, 1 records a video, 2
        // uploads from the gallery.
        assertEquals("Take a picture|Record a video|Upload from Gallery",
                items.getItem(0) + "|" + items.getItem(1) + "|" + items.getItem(2));
        shadowOf(chooser.getListView()).performItemClick(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        return started;
    }

    /** The file behind the FileProvider URI the camera is to write (external_files: the storage root). */
    private static File cameraOutput(Intent chooser) {
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.camera", camera.getComponent().getPackageName());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("in.quamenia.app.provider", output.getAuthority());
        // The "/external_files/" prefix is cut off, so a URI path "/external_files/a/b.jpg" maps
        // to a/b.jpg under the external storage directory.
        return new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external_files/".length()));
    }

    private String nextScreen() throws Exception {
        // The compress task runs in the background and starts the next screen only when it ends,
        // so the test polls for that started activity.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}

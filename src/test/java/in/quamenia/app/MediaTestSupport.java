package in.quamenia.app;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.shadows.ShadowEnvironment;

/** Set-up shared by the capture, My Clicks / My Recordings and upload tests. */
public final class MediaTestSupport {
    /** The user id the stand-in server knows. */
    public static final String USER = "101";

    private MediaTestSupport() {
    }

    /**
     * As on a device, the public Pictures folder lies inside the external storage root that the
     * FileProvider's external-path names (Robolectric keeps them apart); FileProvider's cached
     * roots of an earlier test are dropped.
     */
    public static void deviceStorage() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    /** Stores the signed-in user as SignInActivity does with the server's getUserDetails answer. */
    public static void signIn(Context context) {
        UserInfoDTO user = new UserInfoDTO();
        user.setUserId(USER);
        user.setEmailId("known.user@example.com");
        user.setDisplayName("Known User");
        user.setAccessId("100000000000000000101");
        user.setGender("Male");
        new DatabaseHandler(context).insertOrUpdateUserInfo(user);
    }

    /**
     * A picture (type 5) or a video with its thumbnail (type 2) saved for user as the capture
     * tasks save them; uploaded "Y" marks it uploaded. Returns the media file.
     */
    public static File storeMedia(Context context, String user, int type, String stamp, String uploaded) throws IOException {
        DatabaseHandler db = new DatabaseHandler(context);
        File media = write(Utils.save(type, stamp), 3000);
        if (type == 5) {
            db.insertInImages(Utils.saveImageInDB(user, media));
            if ("Y".equals(uploaded)) {
                db.updateImageUploaded(db.getImageId(media.getAbsolutePath()));
            }
        } else {
            File thumb = write(new File(media.getParent(), "thumb_" + stamp + ".jpeg"), 100);
            db.insertInVideos(Utils.saveVideoInDB(user, media, thumb));
            if ("Y".equals(uploaded)) {
                db.updateVideoUploaded(db.getVideoId(media.getAbsolutePath()));
            }
        }
        return media;
    }

    public static File write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** A finger's tap in the middle of the list's row at position. */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}

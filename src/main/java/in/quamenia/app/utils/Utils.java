/*
 * Provides static helpers that an Android app's screens and services call with a Context: screen
 * size and dp conversion, permission and network checks, file paths for captured media and
 * thumbnails, relative time labels, dialogs, SharedPreferences accessors, media uploads and
 * notifications. The class keeps no fields, so its state lives in files, the default
 * SharedPreferences and system services. Captured media goes through save and saveThumb, which
 * build paths under the public Pictures directory keyed by a timestamp. It then goes through
 * uploadVideo or uploadImage, whose upload callbacks hide a progress view and call
 * notifyVideoIntent or notifyImageIntent to broadcast a status and open a tab activity. Profile
 * images use one app-private directory, shared by saveBitmap, isFileExists, deleteProfilePic and
 * decodeSampledBitmapFromFile. The two notification builders use the caller's counter as both
 * notification id and PendingIntent request code, and store the next value under the "NOTI" key.
 */
package in.quamenia.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.NotificationCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.quamenia.app.R;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.activities.SignInActivity;
import in.quamenia.app.activities.VideoPlayActivity;
import in.quamenia.app.dto.ImageDTO;
import in.quamenia.app.dto.NotificationDTO;
import in.quamenia.app.dto.VideoDTO;
import in.quamenia.app.notifications.NotificationListActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

/**
 * Holds only static methods and no fields, so every call is independent and needs no instance.
 */
public class Utils {

    /**
     * Rounds half away from zero by adding or subtracting 0.5 before the int cast truncates toward
     * zero. For example, with density 2.625, 10 dp gives 26.25 + 0.5 = 26.75, which becomes 26 px.
     * Likewise -10 dp gives -26.75, which becomes -26 px.
     */
    public static int dp2px(Context context, double dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + (dp >= 0 ? 1 : -1) * 0.5f);
    }

    /**
     * Reads the default display's metrics at call time, so the width follows the current
     * orientation and swaps with getDeviceHeight after a rotation.
     */
    public static int getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Same lookup as getDeviceWidth but returns the vertical pixel count for the current
     * orientation.
     */
    public static int getDeviceHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Finds the platform's own status bar dimension by name at runtime. An id of 0 means the
     * resource is absent, and then the result stays 0, as it also does when the lookup throws.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId;
        try {

            resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For a position outside the visible range, the adapter builds a new view with no recycled
     * view passed in, so that view is not attached to the list. For example, with first visible
     * position 10 and 5 children, positions 10 to 14 are on screen and position 12 maps to child
     * index 2.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Only null and the empty string count as undefined; a string of spaces such as " " is treated
     * as defined.
     */
    public static boolean isDefined(String s) {
        return s != null && !s.equals("");
    }

    /**
     * Returns true only when all four permissions are already granted. Otherwise it requests just
     * the missing ones and returns false at once. The user's answer arrives later in the given
     * activity's permission-result callback under REQUEST_ID_MULTIPLE_PERMISSIONS, so that
     * activity must handle that code.
     */
    public static boolean checkPermissions(Context context, Activity activity) {
        String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

        List<String> permissionsRequired = new ArrayList<String>();
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(s);
            }
        }
        if (!permissionsRequired.isEmpty()) {
            // Request permissions
            ActivityCompat.requestPermissions(activity, permissionsRequired.toArray(new String[permissionsRequired.size()]), VideoConstants.REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Only the mobile and Wi-Fi network types are checked; any other transport leaves the result
     * false.
     */
    public static boolean checkInternetConnection(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Returns true when the mobile or the Wi-Fi network is connected; a device without one
            // of them reports no entry for it.
            if ((mobileNetwork != null && mobileNetwork.isConnected()) || (wifiNetwork != null && wifiNetwork.isConnected())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The preferences file is named after the runtime class of the passed context, so each
     * activity class gets its own separate file.
     */
    private static SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * readLine strips line terminators and the loop adds none back, so the input "a\nb" becomes
     * "ab". The stream is closed only after a full read; an IOException from readLine skips the
     * close and propagates.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        String result = "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;
    }

    /**
     * A type of "user_profile" selects the app-private "ProfileFragment images" directory, and any
     * other type selects the directory from getDir(""). A previous file with the same name is
     * removed, and the bitmap is written as JPEG at quality 100. Failures are printed, not thrown,
     * so the caller cannot tell whether the file was written.
     */
    public static void saveBitmap(Context context, Bitmap bm, String filename, String type) {

        File filePath = null;
        if (type.equals("user_profile")) {
            filePath = context.getDir("ProfileFragment images", Context.MODE_PRIVATE);
        } else {
            filePath = context.getDir("", Context.MODE_PRIVATE);
        }

        // getDir already creates the directory it returns, so this branch only acts if that
        // directory has since disappeared.
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        File file = new File(filePath, filename);

        if (file.exists())
            file.delete();

        FileOutputStream fos = null;

        // The finally block closes the stream even when compress or flush throws, and a failed
        // close is only printed.
        try {
            fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when there is nothing to delete: the directory was missing, in which case it is
     * created, or the file was absent. Otherwise it returns the result of File.delete.
     */
    public static boolean deleteProfilePic(Context context, String filename) {

        File filePath = context.getDir("ProfileFragment images", Context.MODE_PRIVATE);

        if (!filePath.exists()) {
            filePath.mkdirs();
            return true;
        }

        File file = new File(filePath, filename);

        if (file.exists()) {
            return file.delete();
        } else {
            return true;
        }
    }

    /**
     * Picks the directory exactly as saveBitmap does, so a name saved with a given type is only
     * found when checked with the same type. A missing directory is created and reported as no
     * file.
     */
    public static boolean isFileExists(Context context, String filename, String type) {

        File filePath = null;
        if (type.equals("user_profile")) {
            filePath = context.getDir("ProfileFragment images", Context.MODE_PRIVATE);
        } else {
            filePath = context.getDir("", Context.MODE_PRIVATE);
        }

        if (!filePath.exists()) {
            filePath.mkdirs();
            return false;
        }


        File file = new File(filePath, filename);

        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the "user_profile" type is read; any other type returns null. The file is decoded whole
     * with BitmapFactory defaults, and any exception is swallowed, which also yields null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, Activity act, String type) {


        Bitmap bitmap = null;
        try {

            if (type.equals("user_profile")) {
                File filePath = act.getApplicationContext().getDir("ProfileFragment images", Context.MODE_PRIVATE);

                if (!filePath.exists()) {
                    filePath.mkdirs();
                    return null;
                }

                File file = new File(filePath, filename);

                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {

        }

        return bitmap;
    }


    /**
     * Turns a YouTube publishedAt time ("yyyy-MM-ddTHH:mm:ssZ", GMT) into a relative label. The buckets are:
     * under 1 min "Just now", under 2 min "About a minute ago", under 50 min "N Min", under 90 min
     * "About an hour ago", under 24 h "N Hr", under 48 h "Yesterday", under 365 days "dd MMM", and
     * otherwise "dd-MM-yyyy".
     */
    public static String getTimeStaus(String dateString) {

        // Stays 0 when parsing fails, and 0 fails the createdTime > 0 check below, so an
        // unreadable string ends in null.
        long createdTime = 0;

        try {

            // The pattern has no zone field, and DateFormat.parse(String) stops after the matched
            // prefix, so a trailing "Z" in the input is ignored. The zone comes from the GMT
            // setting on the next line instead.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
            createdTime = parser.parse(dateString).getTime();

        } catch (Exception e) {
        }

        long now = Calendar.getInstance().getTimeInMillis();

        // A time in the future relative to the device clock, or an unparsed one, skips every
        // bucket and returns null.
        if (createdTime <= now && createdTime > 0) {


            long diff = (now - createdTime);

            if (diff < 60 * 1000) {
                return "Just now";
            } else if (diff < 2 * 60 * 1000) {
                return "About a minute ago";
            } else if (diff < 50 * 60 * 1000) {
                // Integer division truncates. For example, 45 minutes is 2,700,000 ms, and
                // 2,700,000 / 60,000 = 45, giving "45 Min"; 49 minutes 59 seconds still shows "49
                // Min".
                return diff / (60 * 1000) + " Min";
            } else if (diff < 90 * 60 * 1000) {
                return "About an hour ago";
            } else if (diff < 24 * 60 * 60 * 1000) {
                // For example, 5 hours 30 minutes is 19,800,000 ms, and 19,800,000 / 3,600,000 =
                // 5, giving "5 Hr".
                return (diff / (60 * 60 * 1000)) + " Hr";
            } else if (diff < 2 * 24 * 60 * 60 * 1000) {
                return "Yesterday";
            } else if (diff < (365L * 24 * 60 * 60 * 1000)) {

                try {
                    // This parser and the formatter both use the default zone, so the day and
                    // month shown are the ones written in the string itself.
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
                    dateString = formatter.format(parser.parse(dateString));
                } catch (Exception e) {
                }
                // When the second parse fails, the input string is returned unchanged rather than
                // null.
                return dateString;
            } else {
                try {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                    dateString = formatter.format(parser.parse(dateString));
                } catch (Exception e) {}
                return dateString;
            }

        }


        return null;
    }

    /**
     * Writes in the device's default zone and locale, in the "yyyy-MM-dd HH:mm:ss" form that
     * getNotificationTimeStaus parses back.
     */
    public static String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Returns a timestamp string.
     *
     * @return A String value with format yyyyMMdd_HHmmss.
     */
    public static String getTimeStamp() {
        Date date = new Date();
        // Uses the default zone and locale. Apart from the underscore there are no separators, so
        // the result can be placed directly into folder and file names, as save and the storage
        // directory helpers do.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
    }

    /**
     * Uses the same buckets and cutoffs as getTimeStaus, but with " Min ago" and " Hour ago"
     * suffixes. It returns null for an unparseable or future time.
     */
    public static String getNotificationTimeStaus(String dateString) {

        long createdTime = 0;

        try {

            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // Read in the device time zone with the 24-hour HH field, as getDateTime writes it,
            // not GMT as in getTimeStaus.
            createdTime = parser.parse(dateString).getTime();

        } catch (Exception e) {
        }

        long now = Calendar.getInstance().getTimeInMillis();

        // Both createdTime and now are epoch milliseconds, so the device time zone affects only
        // how the string was parsed, not the difference.
        if (createdTime <= now && createdTime > 0) {


            long diff = (now - createdTime);

            if (diff < 60 * 1000) {
                return "Just now";
            } else if (diff < 2 * 60 * 1000) {
                return "About a minute ago";
            } else if (diff < 50 * 60 * 1000) {
                return diff / (60 * 1000) + " Min ago";
            } else if (diff < 90 * 60 * 1000) {
                return "About an hour ago";
            } else if (diff < 24 * 60 * 60 * 1000) {
                // For example, 3 hours is 10,800,000 ms, and 10,800,000 / 3,600,000 = 3, giving "3
                // Hour ago"; the unit word stays singular for every count.
                return (diff / (60 * 60 * 1000)) + " Hour ago";
            } else if (diff < 2 * 24 * 60 * 60 * 1000) {
                return "Yesterday";
            } else if (diff < (365L * 24 * 60 * 60 * 1000)) {

                try {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
                    dateString = formatter.format(parser.parse(dateString));
                } catch (Exception e) {
                }
                // For a time between two days and a year old, the result is the day and short
                // English month, such as "05 Mar". A failed reparse returns the raw input.
                return dateString;
            } else {
                try {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                    dateString = formatter.format(parser.parse(dateString));
                } catch (Exception e) {}
                return dateString;
            }

        }


        return null;
    }


    /**
     * Returns a boolean value indicating whether youtube is installed or not.
     *
     * @param context The context of the activity
     * @return If returns true, it means the application is installed.
     * If it returns false, it means the application is not installed.
     */
    public static boolean isYoutubeInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // The returned package info is discarded; only whether NameNotFoundException is thrown
            // decides the result.
            packageManager.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
    }

    /**
     * Returns true only when the package is installed and its ApplicationInfo enabled flag is set.
     * A package that is installed but disabled returns false, unlike isYoutubeInstalled.
     */
    public static boolean isEnabled(Activity activity) {
        // Get the AppInfo
        ApplicationInfo ai;
        try {
            ai = activity.getPackageManager().getApplicationInfo("com.google.android.youtube", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ai = null;
        }
        return ai != null && ai.enabled;
    }


    /**
     * Writes "<path>/thumb_<name>.jpeg" from a frame of the video at videoUri.getPath(), so the
     * Uri must carry a plain file path. The image is JPEG at quality 90, and errors are printed,
     * not thrown.
     */
    public static void createAndSaveThumbnail(Uri videoUri, String thumbnailName, String path) {
        File imageFile = new File(path + File.separator + "thumb_" + thumbnailName + ".jpeg");
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoUri.getPath(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only a path; the media file itself is not created here. Each timestamp gets its own
     * subfolder, so save(MEDIA_TYPE_VIDEO, "T") yields .../MyVideos/T/VID_T.mp4. The type must be
     * one of the four VideoConstants values handled below, and null is returned when the folder
     * cannot be made.
     */
    public static File save(int type, String timeStamp) {
        File mediaStorageDir = null;
        if (type == VideoConstants.MEDIA_TYPE_VIDEO) {
            mediaStorageDir = getVideoStorageDir(timeStamp);
        } else if (type == VideoConstants.MEDIA_TYPE_IMAGE) {
            mediaStorageDir = getImageStorageDir(timeStamp);
        } else if (type == VideoConstants.TEMP_FILE_IMAGE || type == VideoConstants.TEMP_FILE_VIDEO) {
            mediaStorageDir = getTempDir(timeStamp);
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraVideo", "Failed to create directory path.");
                return null;
            }
        }

        File mediaFile = null;
        // Both temp types share the Temp folder and the "TEMP_" prefix; they differ only by the
        // .mp4 or .jpg extension.
        if (type == VideoConstants.MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"
                    + timeStamp + ".mp4");
        } else if (type == VideoConstants.MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                    + timeStamp + ".jpg");
        } else if (type == VideoConstants.TEMP_FILE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "TEMP_"
                    + timeStamp + ".mp4");
        } else if (type == VideoConstants.TEMP_FILE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "TEMP_"
                    + timeStamp + ".jpg");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * thumbName serves as both the subfolder under the video directory and part of the file name.
     * Passing the same timestamp given to save(MEDIA_TYPE_VIDEO, ts) puts thumb_ts.jpeg next to
     * VID_ts.mp4. The File is returned even when generating or writing the thumbnail failed.
     */
    public static File saveThumb(String path, String thumbName) {
        File mediaStorageDir = getVideoStorageDir(thumbName);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraVideo", "Failed to create directory path.");
                return null;
            }
        }

        File imageFile = new File(mediaStorageDir + File.separator + "thumb_" + thumbName + ".jpeg");
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    /**
     * The child path starts with "/", but File(File, String) still resolves it beneath the parent,
     * giving a folder inside the public Pictures directory.
     */
    public static File getVideoStorageDir(String timeStamp) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "/VNM/MyVideos/" + timeStamp);
    }

    public static File getImageStorageDir(String timeStamp) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "/VNM/MyImages/" + timeStamp);
    }

    public static File getTempDir(String timeStamp) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "/VNM/Temp/" + timeStamp);
    }


    /**
     * FEATURE_CAMERA refers to a back-facing camera, so a device with only a front camera returns
     * false.
     */
    public static boolean checkCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a picker or content Uri to a filesystem path. An external storage document id such as
     * "primary:DCIM/a.jpg" keeps only the part after the colon and returns external storage root +
     * "/DCIM/a.jpg". A downloads id is appended to the public downloads Uri. A media id such as
     * "image:42" switches to the images collection with selection "_id=?" and argument "42".
     * Content Uris are then queried for the data column, file Uris return their path, and anything
     * else returns null.
     */
    public static String getFilePath(final Context context, final Uri uri)
            throws URISyntaxException {
        Uri _uri = uri;
        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                _uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The prefix before the colon picks the collection. A prefix other than image,
                // video or audio leaves _uri as the document Uri itself, while the _id selection
                // is still applied.
                final String type = split[0];
                if ("image".equals(type)) {
                    _uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    _uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    _uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        if ("content".equalsIgnoreCase(_uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(_uri, projection, selection, selectionArgs, null);
                // A null cursor or missing column throws inside the try, and the catch then falls
                // through to return null. An empty result also returns null.
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {

            }
        } else if ("file".equalsIgnoreCase(_uri.getScheme())) {
            return _uri.getPath();
        }
        return null;
    }

    /**
     * These three checks compare only the Uri authority with the system document providers' names;
     * the path and scheme are not examined.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * The flag "camera" or "storage", in any letter case, picks the text; any other flag shows the
     * dialog with no title or message. NEW_TASK lets a non-Activity context start the settings
     * screen. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and
     * recents once the user leaves it.
     */
    public static void promptSettings(final Context context, String flag) {
        String title = null;
        String message = null;
        if (flag.equalsIgnoreCase("camera")) {
            title = "Unable to access camera";
            message = "Without this permission the app is unable to access camera.Are you sure you want to deny this permission?";
        } else if (flag.equalsIgnoreCase("storage")) {
            title = "Unable to read or write the storage";
            message = "Without this permission the app is unable to read or write the storage.Are you sure you want to deny this permission?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("go to Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Takes its text from the flag, as promptSettings does. "I'M SURE" only closes the dialog,
     * while "RE-TRY" asks again for exactly the permissions passed in perms. The dialog is built
     * on context, but the request goes to activity, so activity must be the one that receives the
     * result.
     */
    public static void multiplePermsDialog(final Activity activity, final Context context, final String perms[], String flag) {

        String title = null;
        String message = null;
        if (flag.equalsIgnoreCase("camera")) {
            title = "Unable to access camera";
            message = "Without this permission the app is unable to access camera.Are you sure you want to deny this permission?";
        } else if (flag.equalsIgnoreCase("storage")) {
            title = "Unable to read or write the storage";
            message = "Without this permission the app is unable to read or write the storage.Are you sure you want to deny this permission?";
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("I'M SURE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Uses the same request code as checkPermissions, so the same result handling
                // sees the retry.
                ActivityCompat.requestPermissions(activity, perms, VideoConstants.REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        });
        builder.show();
    }

    /**
     * The positive button closes the dialog and starts SignInActivity from the given context;
     * Cancel only closes it.
     */
    public static void showSignInDialog(final Context context) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Sign in Required");
        alertDialog.setMessage("This feature allows you to record a video or take a picture and send it to VNM TV. You have to sign in first, in order to continue with this feature.")
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    // On pressing Sign in button
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, SignInActivity.class);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.dismiss();
                    }
                });

        // Showing Alert Message
        alertDialog.create().show();
    }

    /**
     * Pressing Ok starts MainActivity and finishes the current screen, so context must be an
     * Activity or the cast throws ClassCastException.
     */
    public static void showSuccessMessage(final Context context, String message, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                });

        builder.create().show();
    }

    /**
     * child.delete() at once removes plain files and empty directories. A non-empty directory
     * survives that call and is then emptied and removed by the recursive call, so the tree is
     * cleared depth-first before the top entry is deleted.
     */
    public static void DeleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                DeleteRecursive(child);
            }

        }
        fileOrDirectory.delete();
    }


    /**
     * Only an XLARGE screen layout counts; a LARGE but not XLARGE layout returns false, as does
     * any failure to invoke the method by reflection.
     */
    public static boolean isTabletDevice(Context activityContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // test screen size, use reflection because isLayoutSizeAtLeast is
            // only available since 11
            Configuration con = activityContext.getResources().getConfiguration();
            try {
                Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                return (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Works out the physical diagonal in inches from pixels divided by dots per inch. For
     * 1080x1920 at 480 dpi each way, that is 2.25 by 4 inches, about 4.59 inches diagonal, so not
     * a tablet. For 1600x2560 at 320 dpi, it is 5 by 8 inches, about 9.43 inches, so a tablet.
     */
    public static boolean isTablet(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            // Screens with a diagonal of 6 inches or more count as tablets
            return size >= 6;
        } catch (Throwable t) {
            Log.e("Failed to compute screen size", t.toString());
            return false;
        }
    }

    /**
     * Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses in the
     * message. The movement method is set after show() because the message view is only found once
     * the dialog has been created. Without it, the marked links would not respond to taps.
     */
    public static void showMessage(final Context context, String message, String title) {
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.ALL);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(s)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Only fills a new ImageDTO, using the file name as title and the absolute path as filename;
     * nothing is stored anywhere here.
     */
    public static ImageDTO saveImageInDB(String user_id, File imageFile) {
        ImageDTO imageDto = new ImageDTO();
        imageDto.setUserId(user_id);
        imageDto.setImageTitle(imageFile.getName());
        imageDto.setImageFilename(imageFile.getAbsolutePath());
        return imageDto;
    }

    /**
     * Only fills a new VideoDTO from the two files' names and absolute paths; storing it is left
     * to the caller.
     */
    public static VideoDTO saveVideoInDB(String user_id, File videoFile, File thumbFile) {
        VideoDTO videoDto = new VideoDTO();
        videoDto.setVideoTitle(videoFile.getName());
        videoDto.setUserId(user_id);
        videoDto.setVideoFilename(videoFile.getAbsolutePath());
        videoDto.setThumbnailFilename(thumbFile.getAbsolutePath());
        return videoDto;
    }

    /**
     * Builds the dialog without showing it, so the caller must call show(). Because it is not
     * cancelable, Back cannot close it; use dismissProgressDialog.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Same as the other overload, but uses the given text instead of the loading string resource.
     */
    public static ProgressDialog showProgressDialog(Context context, String value) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(value);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Accepts null or an already hidden dialog. Any exception from dismiss is printed instead of
     * thrown.
     */
    public static void dismissProgressDialog(ProgressDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A status of 1 scrolls the pager to page 1; any other value, including 0, 2 and a missing key
     * (which reads as 0), scrolls to page 0. It then shows the message and title from the same
     * extras, matching the "status" extra that the notify methods send.
     */
    public static void showUploadStatus(Bundle extras, Context context, ViewPager pager) {
        int status = extras.getInt("status");
        if (status == 1) {
            pager.setCurrentItem(1, true);
        } else {
            pager.setCurrentItem(0, true);
        }
        String message = extras.getString("message");
        String title = extras.getString("title");
        showMessage(context, message, title);
    }

    /**
     * context must be an Activity, since it is cast in order to finish it after MainActivity
     * starts.
     */
    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Sends a multipart POST that the upload library runs in the background and retries up to 2
     * times. The delegate shows the progress view on progress and hides it on every outcome. Any
     * exception while building or starting the request is logged and reported to notifyVideoIntent
     * as status 0.
     */
    public static void uploadVideo(Context context, String videoPath, String thumbnailPath, String userid, String description, View mProgressView) {
        try {
            // The second file, sent in the "image" field, is the thumbnail. notifyVideoIntent gets
            // status 0 for error, 1 for completed and 2 for cancelled.
            new MultipartUploadRequest(context, "https://test.uploads.example/admin/cgi-bin/webservices/uploadUserVideos.php")
                    .addFileToUpload(videoPath, "file")
                    .addFileToUpload(thumbnailPath, "image")
                    .addParameter("description", description)
                    .addParameter("user_id", userid)
                    .setNotificationConfig(getUploadNotificationConfig(context, "Video"))
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                            // onProgress fires repeatedly during an upload. Setting the view
                            // visible and not clickable each time leaves it in the same state, and
                            // the null check lets callers pass no view.
                            if (mProgressView != null) {
                                mProgressView.setVisibility(View.VISIBLE);
                                mProgressView.setClickable(false);
                            }
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, Exception exception) {
                            if (mProgressView != null) {
                                mProgressView.setVisibility(View.GONE);
                            }
                            // The same videoPath given for the upload is broadcast back, so a
                            // receiver can match the result to its file.
                            notifyVideoIntent(context, videoPath, 0);
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            if (mProgressView != null) {
                                mProgressView.setVisibility(View.GONE);
                            }
                            notifyVideoIntent(context, videoPath, 1);
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                            if (mProgressView != null) {
                                mProgressView.setVisibility(View.GONE);
                            }
                            notifyVideoIntent(context, videoPath, 2);
                        }
                    })
                    .setMaxRetries(2)
                    .startUpload();
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            notifyVideoIntent(context, videoPath, 0);
        }
    }

    /**
     * Follows the same flow as uploadVideo, but sends a single file in the "image" field and
     * reports through notifyImageIntent with status 0 for error, 1 for completed and 2 for
     * cancelled. Unlike uploadVideo, the progress view is not made non-clickable here.
     */
    public static void uploadImage(Context context, String path, String userid, String description, View mProgressView) {
        try {
            new MultipartUploadRequest(context, "https://test.uploads.example/admin/cgi-bin/webservices/uploadUserImages.php")
                    .addFileToUpload(path, "image")
                    .addParameter("description", description)
                    .addParameter("user_id", userid)
                    .setNotificationConfig(getUploadNotificationConfig(context, "Image"))
                    .setMaxRetries(2)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                            if (mProgressView != null) {
                                // Only the visibility is changed here; the view's clickable state
                                // is left as the caller set it.
                                mProgressView.setVisibility(View.VISIBLE);

                            }
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, Exception exception) {
                            if (mProgressView != null) {
                                mProgressView.setVisibility(View.GONE);
                            }
                            notifyImageIntent(context, path, 0);
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                            if (mProgressView != null) {
                                mProgressView.setVisibility(View.GONE);
                            }
                            notifyImageIntent(context, path, 1);
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                            if (mProgressView != null) {
                                mProgressView.setVisibility(View.GONE);
                            }
                            notifyImageIntent(context, path, 2);
                        }
                    })
                    .startUpload();
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            // Failures before the upload starts get the same status 0 as a failed upload, so
            // receivers see one error path.
            notifyImageIntent(context, path, 0);
        }
    }

    /**
     * mediaType must be "Image" or "Video", ignoring case. Anything else gets no title, completed or
     * error message, and the click opens an empty Intent. The word is inserted verbatim into the
     * completed and error messages.
     */
    private static UploadNotificationConfig getUploadNotificationConfig(Context context, String mediaType) {
        UploadNotificationConfig config = new UploadNotificationConfig();
        config.setIcon(R.drawable.notification_icon);
        // Color.rgb takes red, green and blue from 0 to 255, so (26, 35, 126) is a dark blue icon
        // tint.
        config.setIconColor(Color.rgb(26, 35, 126));

        config.setCompletedIcon(R.drawable.success);
        config.setCompletedIconColor(Color.rgb(0, 153, 0));

        config.setCancelledIcon(R.drawable.failure);
        config.setCancelledIconColor(Color.rgb(223, 74, 50));

        config.setErrorIcon(R.drawable.failure);
        config.setErrorIconColor(Color.rgb(223, 74, 50));

        config.setCancelledMessage("Upload process has been cancelled. Please try again!");
        // Tapping the notification clears it. setAutoClearOnSuccess below also removes it once an
        // upload completes.
        config.setClearOnAction(true);
        Intent intent = new Intent();
        if ("Image".equalsIgnoreCase(mediaType)) {
            config.setTitle("Image Upload - VNM TV");
            config.setCompletedMessage(String.format("Thank you for uploading %s through the VNM TV app.", mediaType));
            config.setErrorMessage(String.format("%s upload to VNM TV has failed. Please try again!", mediaType));
            // Tapping the notification opens MyClicksTab for images or MyRecordingsTab for videos,
            // the same screens that notifyImageIntent and notifyVideoIntent start.
            intent = new Intent(context, MyClicksTab.class);
        } else if ("Video".equalsIgnoreCase(mediaType)) {
            config.setTitle("Video Upload - VNM TV");
            config.setCompletedMessage(String.format("Thank you for uploading %s through the VNM TV app.", mediaType));
            config.setErrorMessage(String.format("%s upload to VNM TV has failed. Please try again!", mediaType));
            intent = new Intent(context, MyRecordingsTab.class);
        }
        config.setAutoClearOnSuccess(true);
        config.setClickIntent(intent);
        return config;
    }

    /**
     * commit() writes synchronously and returns only after the write, so this blocks the calling
     * thread for the disk write.
     */
    public static void putInPrefs(Context context, String key, boolean val) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = mSharedPreferences.edit();
        spe.putBoolean(key, val);
        spe.commit();
    }

    /**
     * A missing key and a stored false both return false; use keyAlreadyInPrefs to tell them
     * apart. A key holding a non-boolean value makes getBoolean throw ClassCastException.
     */
    public static boolean getFromPrefs(Context context, String key) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean flag = false;
        if (mSharedPreferences.contains(key)) {
            flag = mSharedPreferences.getBoolean(key, false);
        }
        return flag;
    }

    /**
     * Does nothing when the key is absent; otherwise it removes the key and commits synchronously.
     */
    public static void removeFromPrefs(Context context, String key) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (mSharedPreferences.contains(key)) {
            SharedPreferences.Editor spe = mSharedPreferences.edit();
            spe.remove(key);
            spe.commit();
        }
    }

    /**
     * Passing null for val is treated by the editor as removing the key.
     */
    public static void putStringInPrefs(Context context, String key, String val) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = mSharedPreferences.edit();
        spe.putString(key, val);
        spe.commit();
    }

    /**
     * Returns null for a missing key, which keeps it distinct from a stored empty string.
     */
    public static String getStringFromPrefs(Context context, String key) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = null;
        if (mSharedPreferences.contains(key)) {
            value = mSharedPreferences.getString(key, "");
        }
        return value;
    }

    /**
     * Checks only presence, so a key stored with any value type counts.
     */
    public static boolean keyAlreadyInPrefs(Context context, String key) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (mSharedPreferences.contains(key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Broadcasts the shared action with "image_path" and "status" (0 error, 1 completed, 2
     * cancelled from uploadImage), then brings up MyClicksTab. NEW_TASK is needed because the
     * context may be the upload service's, not an Activity.
     */
    public static void notifyImageIntent(Context context, String path, int state) {
        Intent intent = new Intent("in.quamenia.app.USER_ACTION");
        intent.putExtra("image_path", path);
        intent.putExtra("status", state);
        context.sendBroadcast(intent);
        Intent myIntent = new Intent(context, MyClicksTab.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * Differs from notifyImageIntent only in the "video_path" extra key and in opening
     * MyRecordingsTab, so receivers of the shared action tell the two apart by which key is
     * present.
     */
    public static void notifyVideoIntent(Context context, String path, int state) {
        Intent intent = new Intent("in.quamenia.app.USER_ACTION");
        intent.putExtra("video_path", path);
        intent.putExtra("status", state);
        context.sendBroadcast(intent);
        Intent myIntent = new Intent(context, MyRecordingsTab.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    public static boolean isListNotEmpty(List<?> list) {
        return list != null && list.size() > 0;
    }

    /**
     * A count of 0 hides the badge, and other counts are shown capped at 99, so 150 shows "99". A
     * negative count passes through Math.min unchanged, so -3 shows "-3". Visibility is changed
     * only when it differs, and a null view is ignored.
     */
    public static void setupBadge(TextView tv, int count) {
        if (tv != null) {
            if (count == 0) {
                if(tv.getVisibility()!=View.GONE) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                tv.setText(String.valueOf(Math.min(count, 99)));
                if(tv.getVisibility()!=View.VISIBLE) {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A notification with a video id opens VideoPlayActivity with that id; otherwise it opens
     * NotificationListActivity. noti must not be null, since later lines read its fields directly.
     * notiCount serves as the PendingIntent request code, so with flags 0 each count gets its own
     * PendingIntent instead of reusing an earlier one with old extras. Picasso's get() loads
     * images synchronously, so this must run off the main thread, and a failed load throws
     * IOException to the caller.
     */
    public static void showNotification(NotificationDTO noti, int notiCount, Context context) throws IOException {

        Intent resultIntent;
        if (noti != null && Utils.isDefined(noti.getVideoId())) {
            resultIntent = new Intent(context, VideoPlayActivity.class);
            resultIntent.putExtra("videoId", noti.getVideoId());
        } else {
            resultIntent = new Intent(context, NotificationListActivity.class);
        }
        if (Utils.isDefined(noti.getId())) {
            resultIntent.putExtra("taskid", noti.getId());
            resultIntent.putExtra("notifId", noti.getId());
        }
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notiCount, resultIntent, 0);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        if (Utils.isDefined(noti.getNotificationTitle())) {
            nBuilder.setContentTitle(noti.getNotificationTitle());
        } else {
            nBuilder.setContentTitle("VNM TV News");

        }

        // Text falls back to the title when there is no message. With neither, only the default
        // title is set and the notification carries no text.
        if (Utils.isDefined(noti.getNotificationMessage())) {
            nBuilder.setContentText(noti.getNotificationMessage());
        } else if (Utils.isDefined(noti.getNotificationTitle())) {
            nBuilder.setContentText(noti.getNotificationTitle());
        } else {
            nBuilder.setContentTitle("VNM TV News");

        }

        nBuilder.setContentIntent(resultPendingIntent);
        nBuilder.setAutoCancel(true);
        nBuilder.setSound(ringtoneUri);

        // The LED uses the primary color, 2000 ms on and 2000 ms off.
        nBuilder.setLights(context.getResources().getColor(R.color.colorPrimary), 2000, 2000);
        // Both branches use the same small icon; from Lollipop on, the primary color is also
        // applied as the accent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setSmallIcon(R.drawable.ic_notification);
            nBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            nBuilder.setSmallIcon(R.drawable.ic_notification);
        }
        // The large icon and big picture style are added only when an image address is present and
        // the device is on Jelly Bean or later.
        if (Utils.isDefined(noti.getImage()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            nBuilder.setLargeIcon(Picasso.with(context).load(noti.getImage()).get())
                    .setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon(Picasso.with(context).load(noti.getImage()).get())
                            .bigPicture(Picasso.with(context).load(noti.getImage()).get()).setBigContentTitle("VNM TV")
                            .setSummaryText(noti.getNotificationTitle()));


        }

        Notification notification = nBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Using notiCount as the id keeps each notification separate; reusing a count replaces the
        // earlier one. The stored "NOTI" value lets the caller pass the next id.
        notificationManager.notify(notiCount, notification);

        preferences.edit().putInt("NOTI", notiCount + 1).apply();

    }

    /**
     * Builds a notification that opens NotificationListActivity, with no title or content text;
     * the message appears only as the big picture summary. The images come from a fixed remote
     * address through Picasso's blocking get(), so this must run off the main thread, and load
     * failures throw IOException.
     */
    public static void showConsoleNotification( String message, int notiCount, Context context) throws IOException {

        Intent resultIntent;
        resultIntent = new Intent(context, NotificationListActivity.class);

        Log.e("Utils","PI Details: ");

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notiCount, resultIntent, 0);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        nBuilder.setSmallIcon(R.drawable.ic_notification);
        nBuilder.setContentIntent(resultPendingIntent);
        nBuilder.setAutoCancel(true);
        nBuilder.setSound(ringtoneUri);

        nBuilder.setLights(context.getResources().getColor(R.color.colorPrimary), 2000, 2000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setSmallIcon(R.drawable.ic_notification);
            nBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            nBuilder.setSmallIcon(R.drawable.ic_notification);
        }

        nBuilder.setLargeIcon(Picasso.with(context).load("https://seeklogo.com/images/J/jio-logo-7720D2E7BA-seeklogo.com.png").get())
                .setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon(Picasso.with(context).load("https://seeklogo.com/images/J/jio-logo-7720D2E7BA-seeklogo.com.png").get())
                        .bigPicture(Picasso.with(context).load("https://seeklogo.com/images/J/jio-logo-7720D2E7BA-seeklogo.com.png").get()).setBigContentTitle("VNM TV")
                        .setSummaryText(message));

        Notification notification = nBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notiCount, notification);

        // Stores notiCount + 1 under "NOTI", as showNotification does, so both builders advance
        // the same counter.
        preferences.edit().putInt("NOTI", notiCount + 1).apply();

    }

    /**
     * Matches process names exactly, so only a process named just the package counts; one named
     * with a ":suffix" does not.
     */
    public static boolean isAppRunning(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires IMPORTANCE_FOREGROUND exactly; a process at a visible or lower importance level
     * returns false.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels every notification this app has posted, including those from showNotification and
     * showConsoleNotification.
     */
    public static void cancellAll(Context context){
        NotificationManagerCompat.from(context).cancelAll();
    }
}

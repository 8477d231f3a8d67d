/*
 * Shared compile-time constants for the app. The web service endpoints are built by joining script
 * names onto one base. Playback and post link prefixes need an ID appended. Also kept here are
 * dialog option labels, user-facing messages, request codes, permission names, media type codes
 * and key strings. Classes read these values either by implementing the interface or by static
 * reference.
 */
package in.quamenia.app.utils;

public interface VideoConstants {
    /**
     * Base joined with each of the seven endpoint constants below, so changing it moves all of
     * them together; it ends with a slash because the script names are appended without one.
     */
    public static final String WEB_SERVICE_URL = "https://test.media-portal.example/admin/cgi-bin/webservices/";

    public static final String GET_USER_URL = WEB_SERVICE_URL + "getUserDetails.php";
    public static final String ADD_USER_URL = WEB_SERVICE_URL + "addUser.php";
    public static final String UPLOAD_IMAGE_URL = WEB_SERVICE_URL + "uploadProfilePic.php";
    public static final String GARBAQUEEN_URL = WEB_SERVICE_URL + "getGarbaQueenPosts.php";
    public static final String KHELUTSAV_URL = WEB_SERVICE_URL + "getKhelUtsavPosts.php";
    public static final String AWARD_URL = WEB_SERVICE_URL + "getEnvExcellanceAwardsPosts.php";
    public static final String EVENTS_URL = WEB_SERVICE_URL + "getEvents.php";

    /**
     * Each of these prefixes ends in a query key such as "p=", "v=" or "list=", so a link is
     * formed only after the caller appends the post, video or playlist ID.
     */
    public static final String EVENT_PLAY_URL = "http://test.media-portal.example/?p=";
    public static final String VIDEO_PLAY_URL = "https://www.youtube.com/watch?v=";
    public static final String PLAYLIST_PLAY_URL = "https://www.youtube.com/playlist?list=";
    public static final String SUBSCRIBE_URL = "https://www.youtube.com/user/examplechannel";
    /**
     * Holds the same prefix as VIDEO_PLAY_URL under a separate name, so the two can be changed
     * independently.
     */
    public static final String COMMENT_URL = "https://www.youtube.com/watch?v=";
    /**
     * Relative path with a trailing slash, ready to have a file name appended and to be joined to
     * a base.
     */
    public static final String PROFILE_PIC_PATH = "media/users/";
    /**
     * Unlike the endpoints above, these four script names have no base prepended here, so each
     * must be joined with one before it can be requested.
     */
    public static final String UPLOAD_IMAGES_URL = "uploadUserImages.php";
    public static final String UPLOAD_VIDEOS_URL = "uploadUserVideos.php";
    public static final String UPLOAD_ERRORS_URL = "logErrors.php";
    public static final String UPDATE_FCM_ID = "updateFirebaseId.php";

    /**
     * Labels for choice dialogs; a selected index maps to its label by position, so reordering or
     * inserting an entry changes which action each index stands for.
     */
    public static final CharSequence[] OPTIONS_IN_MAIN_CLICK = {"Take a picture", "Record a video", "Upload from Gallery"};
    public static final CharSequence[] OPTIONS_IN_IMAGE_CLICK = {"Take a picture", "Upload from Gallery"};
    public static final CharSequence[] OPTIONS_IN_VIDEO_CLICK = {"Record a video", "Upload from Gallery"};

    public static final CharSequence[] OPTIONS_IMAGE_CLICK = {"View", "Upload", "Delete"};

    public static final CharSequence[] OPTIONS_VIDEO_CLICK = {"Play", "Upload", "Delete"};

    public static final String VIDEO_ID = "video_id";

    public static final String ADD_USER = "addUser";
    public static final String GET_USER = "getUser";
    public static final String NO_INTERNET_ERR_TITLE = "No Internet";
    public static final String NO_INTERNET_ERR_MESSAGE = "Please connect to internet to continue.";
    public static final String SOME_ERROR_OCCURRED_ERR_MESSAGE = "Some error occurred. Please try again later.";
    public static final String DATETIME = "datetime";

    public static final String USER_PROFILE = "user_profile";

    public static final int VIDEO_OFFSET = 10;
    public static final int EVENTS_OFFSET = 5;

    public static final String AUTHORITY = "in.quamenia.app.provider";

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    public static final int REQUEST_CODE_GALLERY = 0x1;

    /**
     * Aliases for the platform's manifest permission strings, which are passed by name to runtime
     * permission requests and checks.
     */
    public static final String READ_PERMISSION_EXTERNAL_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_PERMISSION_EXTERNAL_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String CAMERA_PERMISSION = android.Manifest.permission.CAMERA;
    public static final String RECORD_AUDIO_PERMISSION = android.Manifest.permission.RECORD_AUDIO;
    /**
     * The four media and temporary-file codes, 2 to 5, are all distinct, so one switch can tell
     * them apart.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int TEMP_FILE_VIDEO = 3;
    public static final int TEMP_FILE_IMAGE = 4;
    public static final int MEDIA_TYPE_IMAGE = 5;
    public static final String USER_PROFILE_FOLDER_URL = "ProfileFragment images";

    public static final String IMAGE_UPLOAD_NOTIFICATION_TITLE = "Image Upload - Metro News";
    public static final String UPLOAD_IMAGEMESSAGE = "Uploading image in background, in the meantime checkout some news.";
    public static final String UPLOAD_VIDEOMESSAGE = "Uploading video in background, in the meantime checkout the some news.";
    public static final String VIDEO_UPLOAD_NOTIFICATION_TITLE = "Video Upload - Metro News";
    /**
     * Each of these two templates has a single %s, to be filled through String.format with the
     * kind of media; the cancelled message takes no argument.
     */
    public static final String UPLOAD_NOTIFICATION_SUCCESS_MESSAGE = "Thank you for uploading %s through the Metro News app.";
    public static final String UPLOAD_NOTIFICATION_FAILURE_MESSAGE = "%s upload to Metro News has failed. Please try again!";
    public static final String UPLOAD_NOTIFICATION_CANCELLED_MESSAGE = "Upload process has been cancelled. Please try again!";
    /**
     * Share text begins and ends with a newline so it stays on its own lines when joined with the
     * shared item's text.
     */
    public static final String SHARE_URL = "\nCheckout the Metro News's android app to get all the latest news of vadodara on the go.\n" +
            "Download the Metro News app now.\n\nGet it from Play Store @ https://play.google.com/store/apps/details?id=in.quamenia.app\n";
    /**
     * The two capture request codes, 100 and 200, are distinct, so an activity result can be
     * matched to the capture that started it.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

    public static final String SERVER_URL = "https://test.media-portal.example/";

    public static final String prefFcm = "fcmData";
    public static final String NOTIFICATION_ID = "id";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_MESSAGE = "notification_message";
    public static final String NOTIFICATION_IMAGE = "image";

    public static final String CC_HOME = "home";
    public static final String CC_EVENTS = "events";
    public static final String CC_PLAYLISTS = "playlists";
    public static final String IS_READ = "is_read";

}

/*
 * Keeps the app's local SQLite store: signed-in accounts, recorded videos and images with their
 * upload state, callouts already seen, and received push notifications. SQLiteOpenHelper calls
 * onCreate on a fresh install and onUpgrade when DATABASE_VERSION rises. The upgrade copies every
 * table through a temporary twin so stored rows survive a rebuild of the schema. The other methods
 * each read or write one table through getWritableDatabase, map cursor columns onto DTOs, and skip
 * any value Utils.isDefined rejects. Incoming Firebase messages become NotificationDTOs stored
 * with is_read N, and the read flag and the unread count are kept in that same table.
 */
package in.quamenia.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import in.quamenia.app.dto.ImageDTO;
import in.quamenia.app.dto.NotificationDTO;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.dto.VideoDTO;
import in.quamenia.app.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is used to maintain the sqlite database of the applications. All database operations are handled
 * in this class, maintaining proper versioning.
 */
public class DatabaseHandler extends SQLiteOpenHelper
{
    /**
     * Version handed to SQLiteOpenHelper. An install holding a lower number runs onUpgrade the
     * next time the database is opened, so raising this value is what triggers the
     * copy-and-rebuild of the tables.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * File name of the database inside the app's private storage. A different name opens a
     * separate, empty database rather than upgrading the existing one.
     */
    private static final String DATABASE_NAME = "vnm_db";

    // sq lite table names, including the temporary ones used while upgrading
    private final String SIGN_IN_DETAILS = "sign_in_details";
    /**
     * The five live tables. All statements below build their SQL from these fields, so renaming a
     * table here renames it everywhere in this class.
     */
    private final String VIDEO_DETAILS = "video_details";
    private final String IMAGE_DETAILS = "image_details";
    private final String CALLOUTS = "callouts";
    private final String NOTIFICATIONS = "notifications";
    /**
     * Backup twins used only inside onUpgrade. Each one is created, filled, copied back and
     * dropped within that single call.
     */
    private final String TEMP_SIGN_IN_DETAILS = "temp_sign_in_details";
    private final String TEMP_VIDEO_DETAILS = "temp_video_details";
    private final String TEMP_IMAGE_DETAILS = "temp_image_details";
    private final String TEMP_CALLOUTS = "temp_callouts";
    private final String TEMP_NOTIFICATIONS = "temp_notifications";

    // Sign_in_details table columns names
    private final String SR_NO = "sr_no"; // Primary key
    /**
     * deleleFromSignin uses the email as its match key, so every row sharing an email is removed
     * together.
     */
    private final String EMAIL_ID = "email_id"; // email id of the account
    private final String ACCESS_ID = "access_id"; // account access id
    private final String DISPLAY_NAME = "display_name"; // account display name
    private final String PROFILE_PIC_NAME = "profile_pic_name"; // profile picture filename
    /**
     * Holds the text Y or N. insertOrUpdateUserInfo writes Y and deactivateUserProfile writes N.
     * getUserDetails, getUserID and getFCMID match Y only.
     */
    private final String IS_ACTIVE = "is_active"; // whether account is Active/Inactive
    /**
     * Shared by sign_in_details, video_details and image_details. The media queries filter on it
     * to list one user's files.
     */
    private final String USER_ID = "user_id"; // user id
    /**
     * On upgrade it is copied only if the old sign-in table already has it. Otherwise existing
     * rows get null here.
     */
    private final String FCM_ID = "fcm_id"; // firebase messaging id of the user's device
    private final String GENDER = "gender";

    // Image_details table columns names
    private final String IMAGE_ID = "image_id"; // Primary key
    private final String IMAGE_TITLE = "image_title"; // title of the image
    private final String IMAGE_FILE_NAME = "image_file_name"; // image filename
    // column name USER_ID included above

    // video_details table columns names
    private final String VIDEO_ID = "video_id"; // Primary key
    private final String VIDEO_TITLE = "video_title"; // title of the video
    private final String VIDEO_FILE_NAME = "video_file_name"; // video filename
    private final String THUMBNAIL_FILE_NAME = "thumbnail_file_name"; // thumbnail filename
    // column name USER_ID included above
    private final String IS_UPLOADED = "is_uploaded"; // Status of upload
    /**
     * Filled with the text from Utils.getDateTime at insert time. The media lists sort on it as
     * text, in descending order.
     */
    private final String CREATED_DATE = "created_date";
    /**
     * Null until updateVideoUploaded or updateImageUploaded stamps it together with setting
     * is_uploaded to Y.
     */
    private final String UPLOADED_DATE = "uploaded_date";

    // callouts table column names
    private final String CALLOUT_CODE = "callout_code"; // callout
    // identification
    // number
    private final String IS_SEEN = "is_seen"; // status to identify its seen by user
    // or not

    // Notifications table columns names
	String NOTIFICATION_TITLE = "notification_title"; // Title of the notification
    String NOTIFICATION_MESSAGE = "notification_message"; // Notification message content
    String NOTIFICATION_IMAGE = "notification_image"; // Notification image filename
    /**
     * Holds either the datetime sent in a JSON payload or Utils.getDateTime for console messages.
     * getAllNotifications sorts on it as text.
     */
    String DATETIME = "datetime"; // Date and time as string
    /**
     * Written as N when a notification is stored and counted by getCountOfAllUnreadNotifications.
     * changeNotificationReadStatus writes whatever value it is given.
     */
    String IS_READ = "is_read"; // Status of reading

    /**
     * SQL for the live tables, assembled in the constructor because it joins the instance name
     * fields. Both onCreate and onUpgrade run these statements.
     */
    String CREATE_SIGN_IN_DETAILS_TABLE, CREATE_VIDEO_DETAILS_TABLE, CREATE_IMAGE_DETAILS_TABLE, CREATE_NOTIFICATIONS_TABLE,
			CREATE_CALLOUTS_TABLE;
    /**
     * Projection passed to db.query in getNotifications. Columns are then found by name with
     * getColumnIndex, so this order need not match the table's own order.
     */
    String[] COLUMNS;
    /**
     * SQL for the backup twins. Each must list the same columns in the same order as its live
     * table, because onUpgrade copies between them with positional INSERT ... SELECT statements.
     */
    String CREATE_TEMP_SIGN_IN_DETAILS_TABLE, CREATE_TEMP_VIDEO_DETAILS_TABLE, CREATE_TEMP_IMAGE_DETAILS_TABLE, CREATE_TEMP_NOTIFICATIONS_TABLE,
            CREATE_TEMP_CALLOUTS_TABLE;

    // Context object
    private Context context;

    /**
     * Parameterized constructor
     *
     * @param context application's context
     */
    public DatabaseHandler(Context context)
    {
        // Nothing is opened yet. The file is created or upgraded only on the first
        // getWritableDatabase or getReadableDatabase call, which then runs onCreate or onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Every column except the key is TEXT, so ids, flags and dates are stored and read back as
        // strings.
        CREATE_SIGN_IN_DETAILS_TABLE = "CREATE TABLE " + SIGN_IN_DETAILS + " ("
                + SR_NO + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_ID + " TEXT," + EMAIL_ID + " TEXT,"
                + ACCESS_ID + " TEXT," + FCM_ID + " TEXT," + DISPLAY_NAME + " TEXT," + PROFILE_PIC_NAME
                + " TEXT," + GENDER + " TEXT," + IS_ACTIVE + " TEXT" + ")";

        // AUTOINCREMENT means SQLite never reuses the key of a deleted video for a new row.
        CREATE_VIDEO_DETAILS_TABLE = "CREATE TABLE " + VIDEO_DETAILS + " ("
                + VIDEO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_ID + " TEXT," + VIDEO_TITLE
                + " TEXT," + VIDEO_FILE_NAME + " TEXT," + THUMBNAIL_FILE_NAME + " TEXT," + CREATED_DATE
                + " TEXT," + UPLOADED_DATE + " TEXT," + IS_UPLOADED + " TEXT" + ")";

        CREATE_IMAGE_DETAILS_TABLE = "CREATE TABLE " + IMAGE_DETAILS + " ("
                + IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_ID + " TEXT," + IMAGE_TITLE
                + " TEXT," + IMAGE_FILE_NAME + " TEXT," + CREATED_DATE + " TEXT," + UPLOADED_DATE
                + " TEXT," + IS_UPLOADED + " TEXT" + ")";

        // video_id is TEXT here although it is the INTEGER key of video_details. getNotifications
        // and getAllNotifications read it back as a string.
        CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " + NOTIFICATIONS + " ("
                + SR_NO + " INTEGER PRIMARY KEY AUTOINCREMENT," + NOTIFICATION_TITLE + " TEXT," + NOTIFICATION_MESSAGE + " TEXT," + NOTIFICATION_IMAGE + " TEXT,"
				+ VIDEO_ID + " TEXT," + IS_READ + " TEXT," + DATETIME + " TEXT" + ")";

        // The table has no unique constraint on callout_code. insertOrUpdateCallouts keeps one row
        // per code by looking for the code before it inserts.
        CREATE_CALLOUTS_TABLE = "CREATE TABLE " + CALLOUTS + " ("
				+ SR_NO + " INTEGER PRIMARY KEY AUTOINCREMENT," + CALLOUT_CODE + " TEXT," + IS_SEEN + " TEXT" + ")";

        COLUMNS = new String[]{SR_NO, NOTIFICATION_TITLE, NOTIFICATION_MESSAGE, NOTIFICATION_IMAGE, VIDEO_ID, DATETIME, IS_READ};

        CREATE_TEMP_SIGN_IN_DETAILS_TABLE = "CREATE TABLE " + TEMP_SIGN_IN_DETAILS + " (" + SR_NO + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_ID + " TEXT,"
				+ EMAIL_ID + " TEXT," + ACCESS_ID + " TEXT," + FCM_ID + " TEXT," + DISPLAY_NAME + " TEXT," + PROFILE_PIC_NAME + " TEXT," + GENDER + " TEXT,"
                + IS_ACTIVE + " TEXT" + ")";

        CREATE_TEMP_VIDEO_DETAILS_TABLE = "CREATE TABLE " + TEMP_VIDEO_DETAILS + " (" + VIDEO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_ID + " TEXT,"
				+ VIDEO_TITLE + " TEXT," + VIDEO_FILE_NAME + " TEXT," + THUMBNAIL_FILE_NAME + " TEXT," + CREATED_DATE + " TEXT," + UPLOADED_DATE + " TEXT,"
                + IS_UPLOADED + " TEXT" + ")";

        CREATE_TEMP_IMAGE_DETAILS_TABLE = "CREATE TABLE " + TEMP_IMAGE_DETAILS + " (" + IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_ID + " TEXT,"
                + IMAGE_TITLE + " TEXT," + IMAGE_FILE_NAME + " TEXT," + CREATED_DATE + " TEXT," + UPLOADED_DATE + " TEXT," + IS_UPLOADED + " TEXT" + ")";

        CREATE_TEMP_CALLOUTS_TABLE = "CREATE TABLE " + TEMP_CALLOUTS + " (" + SR_NO + " INTEGER PRIMARY KEY AUTOINCREMENT," + CALLOUT_CODE + " TEXT,"
                + IS_SEEN + " TEXT" + ")";

        // is_read comes before datetime here, as in the live notifications table, and the
        // positional copies in onUpgrade depend on that.
        CREATE_TEMP_NOTIFICATIONS_TABLE = "CREATE TABLE " + TEMP_NOTIFICATIONS + " (" + SR_NO + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOTIFICATION_TITLE + " TEXT," + NOTIFICATION_MESSAGE + " TEXT," + NOTIFICATION_IMAGE + " TEXT,"
                + VIDEO_ID + " TEXT," + IS_READ + " TEXT," + DATETIME + " TEXT" + ")";

        this.context = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
     * .SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Creating tables
        db.execSQL(CREATE_SIGN_IN_DETAILS_TABLE);
        // The five tables have no foreign keys between them, so these statements can run in any
        // order.
        db.execSQL(CREATE_VIDEO_DETAILS_TABLE);
        db.execSQL(CREATE_IMAGE_DETAILS_TABLE);
        db.execSQL(CREATE_CALLOUTS_TABLE);
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
     * .SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this guard
        // passes on every upgrade. There is no per-version branching: the whole rebuild runs
        // whatever the old version was.
        if (newVersion > oldVersion)
        {
            // data backup table to store temporary data
            db.execSQL(CREATE_TEMP_SIGN_IN_DETAILS_TABLE);
            // CREATE TABLE without IF NOT EXISTS throws if one of these tables already exists.
            // That exception stops the upgrade, which SQLiteOpenHelper runs inside a transaction.
            db.execSQL(CREATE_TEMP_VIDEO_DETAILS_TABLE);
            db.execSQL(CREATE_TEMP_IMAGE_DETAILS_TABLE);
            db.execSQL(CREATE_TEMP_CALLOUTS_TABLE);

            // copy data from original tables
            if (columnExistsInTable(db, SIGN_IN_DETAILS, FCM_ID))
            {
                // The old table already has fcm_id, so all nine columns are copied by position.
                // sr_no is copied too, so row keys survive the rebuild.
                db.execSQL("INSERT INTO " + TEMP_SIGN_IN_DETAILS + " SELECT " + SR_NO + ", " + USER_ID + ", " + EMAIL_ID + ", " + ACCESS_ID + ", " + FCM_ID + ", "
                        + DISPLAY_NAME + ", " + PROFILE_PIC_NAME + ", " + GENDER + ", " + IS_ACTIVE + " FROM " + SIGN_IN_DETAILS);
            }
            else
            {
                // The older schema has no fcm_id, so the target columns are named and fcm_id is
                // left null. Example: the old row (1, u1, mail, acc, name, pic, M, Y) becomes (1,
                // u1, mail, acc, NULL, name, pic, M, Y) in the temp table.
                db.execSQL("INSERT INTO " + TEMP_SIGN_IN_DETAILS + " (" + SR_NO + ", " + USER_ID + ", " + EMAIL_ID + ", " + ACCESS_ID + ", " + DISPLAY_NAME + ", "
                        + PROFILE_PIC_NAME + ", " + GENDER + ", " + IS_ACTIVE + ") SELECT " + SR_NO + ", " + USER_ID + ", " + EMAIL_ID + ", " + ACCESS_ID + ", "
                        + DISPLAY_NAME + ", " + PROFILE_PIC_NAME + ", " + GENDER + ", " + IS_ACTIVE + " FROM " + SIGN_IN_DETAILS);
            }

            // The video, image and callout copies expect the old tables to have every listed
            // column. Only fcm_id is probed, so any other missing column makes this statement
            // throw.
            db.execSQL("INSERT INTO " + TEMP_VIDEO_DETAILS + " SELECT " + VIDEO_ID + ", " + USER_ID + ", " + VIDEO_TITLE + ", " + VIDEO_FILE_NAME + ", "
                    + THUMBNAIL_FILE_NAME + ", " + CREATED_DATE + ", " + UPLOADED_DATE + ", " + IS_UPLOADED + " FROM " + VIDEO_DETAILS);

            db.execSQL("INSERT INTO " + TEMP_IMAGE_DETAILS + " SELECT " + IMAGE_ID + ", " + USER_ID + ", " + IMAGE_TITLE + ", " + IMAGE_FILE_NAME + ", " + CREATED_DATE + ", "
                    + UPLOADED_DATE + ", " + IS_UPLOADED + " FROM " + IMAGE_DETAILS);

            // Callout rows keep their sr_no and is_seen values, so getIsSeen gives the same
            // answers after the upgrade.
            db.execSQL("INSERT INTO " + TEMP_CALLOUTS + " SELECT " + SR_NO + ", " + CALLOUT_CODE + ", " + IS_SEEN + " FROM " + CALLOUTS);

            // drop the original table
            db.execSQL("DROP TABLE IF EXISTS " + SIGN_IN_DETAILS);
            // The originals are dropped only after all four copies have run. If any step throws,
            // the surrounding upgrade transaction is rolled back and the old tables stay as they
            // were.
            db.execSQL("DROP TABLE IF EXISTS " + VIDEO_DETAILS);
            db.execSQL("DROP TABLE IF EXISTS " + IMAGE_DETAILS);
            db.execSQL("DROP TABLE IF EXISTS " + CALLOUTS);

            // recreate the base tables
            db.execSQL(CREATE_SIGN_IN_DETAILS_TABLE);
            // Recreating from the current SQL is the step that actually applies a changed schema
            // to an existing install.
            db.execSQL(CREATE_VIDEO_DETAILS_TABLE);
            db.execSQL(CREATE_IMAGE_DETAILS_TABLE);
            db.execSQL(CREATE_CALLOUTS_TABLE);

            // copy data from the temporary tables
            db.execSQL("INSERT INTO " + SIGN_IN_DETAILS + " SELECT " + SR_NO + ", " + USER_ID + ", " + EMAIL_ID + ", " + ACCESS_ID + ", " + FCM_ID + ", "
                    + DISPLAY_NAME + ", " + PROFILE_PIC_NAME + ", " + GENDER + ", " + IS_ACTIVE + " FROM " + TEMP_SIGN_IN_DETAILS);

            // Rows are copied back by position with their keys. Ids already handed out, such as a
            // video_id stored in a notification row, still point at the same rows.
            db.execSQL("INSERT INTO " + VIDEO_DETAILS + " SELECT " + VIDEO_ID + ", " + USER_ID + ", " + VIDEO_TITLE + ", " + VIDEO_FILE_NAME + ", " + THUMBNAIL_FILE_NAME + ", "
                    + CREATED_DATE + ", " + UPLOADED_DATE + ", " + IS_UPLOADED + " FROM " + TEMP_VIDEO_DETAILS);

            db.execSQL("INSERT INTO " + IMAGE_DETAILS + " SELECT " + IMAGE_ID + ", " + USER_ID + ", " + IMAGE_TITLE + ", " + IMAGE_FILE_NAME + ", " + CREATED_DATE + ", "
                    + UPLOADED_DATE + ", " + IS_UPLOADED + " FROM " + TEMP_IMAGE_DETAILS);

            db.execSQL("INSERT INTO " + CALLOUTS + " SELECT " + SR_NO + ", " + CALLOUT_CODE + ", " + IS_SEEN + " FROM " + TEMP_CALLOUTS);

            // drop the temporary table
            db.execSQL("DROP TABLE IF EXISTS " + TEMP_SIGN_IN_DETAILS);
            // The temp tables are dropped here so that the next upgrade can create them again
            // without the CREATE failing.
            db.execSQL("DROP TABLE IF EXISTS " + TEMP_VIDEO_DETAILS);
            db.execSQL("DROP TABLE IF EXISTS " + TEMP_IMAGE_DETAILS);
            db.execSQL("DROP TABLE IF EXISTS " + TEMP_CALLOUTS);

            // notifications gets its own branch because an older install may not have that table
            // at all. isTableExists checks sqlite_master for it.
            if (isTableExists(db, NOTIFICATIONS, true))
            {
                // data backup notification table to store temporary notification data
                db.execSQL(CREATE_TEMP_NOTIFICATIONS_TABLE);

                // copy notification data from original table
                db.execSQL("INSERT INTO " + TEMP_NOTIFICATIONS + " SELECT " + SR_NO + ", " + NOTIFICATION_TITLE + ", " + NOTIFICATION_MESSAGE + ", "
                        + NOTIFICATION_IMAGE + ", " + VIDEO_ID + ", " + IS_READ + ", " + DATETIME + " FROM " + NOTIFICATIONS);

                // drop the original table
                db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS);

                // recreate the base tables
                db.execSQL(CREATE_NOTIFICATIONS_TABLE);

                // copy data from the temporary tables
                db.execSQL("INSERT INTO " + NOTIFICATIONS + " SELECT " + SR_NO + ", " + NOTIFICATION_TITLE + ", " + NOTIFICATION_MESSAGE + ", " + NOTIFICATION_IMAGE
                        + ", " + VIDEO_ID + ", " + IS_READ + ", " + DATETIME + " FROM " + TEMP_NOTIFICATIONS);

                // drop the temporary table
                db.execSQL("DROP TABLE IF EXISTS " + TEMP_NOTIFICATIONS);
            }
            else
            {
                // recreate the base tables
                db.execSQL(CREATE_NOTIFICATIONS_TABLE);
            }
        }
    }

    /* SIGNIN_DB_QUERY_STARTS */
    public long insertOrUpdateUserInfo(UserInfoDTO userInfoDTO)
    {
        // Stays 0 only if the lookup cursor is null. Otherwise it holds the number of rows
        // updated, or the new row id, which is -1 when the insert fails.
        long result = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Only fields that Utils.isDefined accepts go into values. On update, the stored value of
        // every other field is left unchanged.
        if (Utils.isDefined(userInfoDTO.getEmailId()))
        {
            values.put(EMAIL_ID, userInfoDTO.getEmailId());
        }
        if (Utils.isDefined(userInfoDTO.getAccessId()))
        {
            values.put(ACCESS_ID, userInfoDTO.getAccessId());
        }
        if (Utils.isDefined(userInfoDTO.getFcmId()))
        {
            values.put(FCM_ID, userInfoDTO.getFcmId());
        }
        if (Utils.isDefined(userInfoDTO.getDisplayName()))
        {
            values.put(DISPLAY_NAME, userInfoDTO.getDisplayName());
        }
        if (Utils.isDefined(userInfoDTO.getProfilePicName()))
        {
            values.put(PROFILE_PIC_NAME, userInfoDTO.getProfilePicName());
        }
        if (Utils.isDefined(userInfoDTO.getUserId()))
        {
            values.put(USER_ID, userInfoDTO.getUserId());
            // A record saved with a user id is always marked active. One saved without a user id
            // gets no is_active value and so never matches the Y queries.
            values.put(IS_ACTIVE, "Y");
        }
        if (Utils.isDefined(userInfoDTO.getGender()))
        {
            values.put(GENDER, userInfoDTO.getGender());
        }

        // Chooses update or insert by whether some row already has this user id. Example: saving
        // user u1 twice updates the first row and returns 1 instead of adding a second row.
        Cursor cursor = db.rawQuery("SELECT " + USER_ID + " FROM " + SIGN_IN_DETAILS + " WHERE " + USER_ID + "= ? ", new String[]{String.valueOf(userInfoDTO.getUserId())});

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Updates every row with this user id. Fields the DTO left undefined keep their
                // stored values.
                result = db.update(SIGN_IN_DETAILS, values, USER_ID + "= ? ", new String[]{String.valueOf(userInfoDTO.getUserId())});
            }
            else
            {
                // On insert, any field left out of values is stored as null.
                result = db.insert(SIGN_IN_DETAILS, null, values);
            }
        }
        return result;
    }

    public UserInfoDTO getUserInfoFromDB(String userId)
    {
        // Returned even when no row matches, so callers get an empty DTO rather than null.
        // getUserDetails behaves differently.
        UserInfoDTO userInfoDTO = new UserInfoDTO();
        String query = "SELECT " + EMAIL_ID + ", " + USER_ID + ", " + ACCESS_ID + ", " + FCM_ID + ", " + DISPLAY_NAME + ", " + PROFILE_PIC_NAME + ", " + GENDER + ", "
                + IS_ACTIVE + " FROM " + SIGN_IN_DETAILS + " WHERE " + USER_ID + " = ? ";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});

        // Only the first matching row is read. Further rows with the same user id are ignored.
        if (cursor.moveToFirst())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(EMAIL_ID))))
            {
                userInfoDTO.setEmailId(cursor.getString(cursor.getColumnIndex(EMAIL_ID)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                userInfoDTO.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(ACCESS_ID))))
            {
                userInfoDTO.setAccessId(cursor.getString(cursor.getColumnIndex(ACCESS_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(FCM_ID))))
            {
                userInfoDTO.setFcmId(cursor.getString(cursor.getColumnIndex(FCM_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME))))
            {
                userInfoDTO.setDisplayName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(PROFILE_PIC_NAME))))
            {
                userInfoDTO.setProfilePicName(cursor.getString(cursor.getColumnIndex(PROFILE_PIC_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(GENDER))))
            {
                userInfoDTO.setGender(cursor.getString(cursor.getColumnIndex(GENDER)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_ACTIVE))))
            {
                userInfoDTO.setIsActive(cursor.getString(cursor.getColumnIndex(IS_ACTIVE)));
            }
        }
        return userInfoDTO;
    }

    /**
     * Builds one DTO per sign-in row, active or not, in the order SQLite returns them. An empty
     * table gives an empty list.
     */
    public List<UserInfoDTO> getAllSignInEntries()
    {
        List<UserInfoDTO> infoDTOList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "Select " + EMAIL_ID + ", " + USER_ID + ", " + DISPLAY_NAME + ", " + PROFILE_PIC_NAME + ", " + ACCESS_ID + ", " + FCM_ID + ", " + GENDER + ", "
                + IS_ACTIVE + " from " + SIGN_IN_DETAILS;

        Cursor cursor = db.rawQuery(query, null);

        // The cursor starts before the first row, so moveToNext visits each row once and stops at
        // the end.
        while (cursor.moveToNext())
        {
            UserInfoDTO userInfoDTO = new UserInfoDTO();
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(EMAIL_ID))))
            {
                userInfoDTO.setEmailId(cursor.getString(cursor.getColumnIndex(EMAIL_ID)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                userInfoDTO.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME))))
            {
                userInfoDTO.setDisplayName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(ACCESS_ID))))
            {
                userInfoDTO.setAccessId(cursor.getString(cursor.getColumnIndex(ACCESS_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(FCM_ID))))
            {
                userInfoDTO.setFcmId(cursor.getString(cursor.getColumnIndex(FCM_ID)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(GENDER))))
            {
                userInfoDTO.setGender(cursor.getString(cursor.getColumnIndex(GENDER)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(PROFILE_PIC_NAME))))
            {
                userInfoDTO.setProfilePicName(cursor.getString(cursor.getColumnIndex(PROFILE_PIC_NAME)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_ACTIVE))))
            {
                userInfoDTO.setIsActive(cursor.getString(cursor.getColumnIndex(IS_ACTIVE)));
            }
            infoDTOList.add(userInfoDTO);
        }

        return infoDTOList;
    }

    public UserInfoDTO getUserDetails()
    {
        // Stays null when no row has is_active Y, so a null result means there is no active
        // account.
        UserInfoDTO userInfoDTO = null;
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "Select " + EMAIL_ID + ", " + USER_ID + ", " + DISPLAY_NAME + ", " + ACCESS_ID + ", " + FCM_ID + ", "
                + PROFILE_PIC_NAME + ", " + GENDER + ", " + IS_ACTIVE + " from " + SIGN_IN_DETAILS + " where " + IS_ACTIVE + " = 'Y'";
        // If several rows are active, only the first one SQLite returns is used.
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst())
        {
            userInfoDTO = new UserInfoDTO();
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(EMAIL_ID))))
            {
                userInfoDTO.setEmailId(cursor.getString(cursor.getColumnIndex(EMAIL_ID)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                userInfoDTO.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME))))
            {
                userInfoDTO.setDisplayName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(ACCESS_ID))))
            {
                userInfoDTO.setAccessId(cursor.getString(cursor.getColumnIndex(ACCESS_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(FCM_ID))))
            {
                userInfoDTO.setFcmId(cursor.getString(cursor.getColumnIndex(FCM_ID)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(PROFILE_PIC_NAME))))
            {
                userInfoDTO.setProfilePicName(cursor.getString(cursor.getColumnIndex(PROFILE_PIC_NAME)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(GENDER))))
            {
                userInfoDTO.setGender(cursor.getString(cursor.getColumnIndex(GENDER)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_ACTIVE))))
            {
                userInfoDTO.setIsActive(cursor.getString(cursor.getColumnIndex(IS_ACTIVE)));
            }
        }

        return userInfoDTO;
    }

    /**
     * Deletes every row with this email, active or not, and returns how many rows were removed.
     */
    public long deleleFromSignin(String email)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(SIGN_IN_DETAILS, EMAIL_ID + "  = ? ", new String[]{email});
    }

    /**
     * Marks the account inactive instead of deleting it. getUserDetails, getUserID and getFCMID
     * then skip it, while getAllSignInEntries and getLastUserID still see it.
     */
    public long deactivateUserProfile(String userId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(IS_ACTIVE, "N");

        return db.update(SIGN_IN_DETAILS, values, USER_ID + "= ? ", new String[]{userId});
    }

    /**
     * Returns the number of rows changed. The result is 0 when no row has this user id, since
     * nothing is inserted.
     */
    public long updateDpName(String userId, String dpName)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(PROFILE_PIC_NAME, dpName);

        return db.update(SIGN_IN_DETAILS, values, USER_ID + "= ? ", new String[]{userId});
    }

    /**
     * Like updateDpName, this only changes an existing row and returns the number of rows changed.
     */
    public long updateFCMId(String userId, String fcmId)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(FCM_ID, fcmId);

        return db.update(SIGN_IN_DETAILS, values, USER_ID + "= ? ", new String[]{userId});
    }

    public String getUserID()
    {
        // Stays an empty string, not null, when no active row exists or its user id fails
        // Utils.isDefined.
        String userId = "";
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT " + USER_ID + " FROM " + SIGN_IN_DETAILS + " where " + IS_ACTIVE + " = 'Y'";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                userId = cursor.getString(cursor.getColumnIndex(USER_ID));
            }
        }
        return userId;
    }


    /**
     * Ignores is_active. With no ORDER BY, it takes whichever row SQLite returns last, and an
     * empty table gives an empty string.
     */
    public String getLastUserID()
    {
        String userId = "";
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT " + USER_ID + " FROM " + SIGN_IN_DETAILS;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToLast())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                userId = cursor.getString(cursor.getColumnIndex(USER_ID));
            }
        }
        return userId;
    }

    /**
     * Returns the FCM id only for an active user. An inactive or unknown user, or an undefined
     * value, gives an empty string.
     */
    public String getFCMID(String userId)
    {
        String fcmId = "";
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT " + FCM_ID + " FROM " + SIGN_IN_DETAILS + " where " + USER_ID + " = ?  AND " + IS_ACTIVE + " = 'Y'";

        Cursor cursor = db.rawQuery(query, new String[]{userId});

        if (cursor.moveToFirst())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(FCM_ID))))
            {
                fcmId = cursor.getString(cursor.getColumnIndex(FCM_ID));
            }
        }
        return fcmId;
    }
    /* SIGNIN_DB_QUERY_ENDS */

    /* VIDEOS_DB_QUERY_STARTS */
    public boolean insertInVideos(VideoDTO videoDTO)
    {
        // New rows start with is_uploaded N and the current Utils.getDateTime as created_date.
        // uploaded_date stays null until updateVideoUploaded runs.
        boolean isInserted = false;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(USER_ID, videoDTO.getUserId());
        values.put(VIDEO_TITLE, videoDTO.getVideoTitle());
        values.put(VIDEO_FILE_NAME, videoDTO.getVideoFilename());
        values.put(THUMBNAIL_FILE_NAME, videoDTO.getThumbnailFilename());
        values.put(CREATED_DATE, Utils.getDateTime());
        values.put(IS_UPLOADED, "N");

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, which is why the result
        // is compared with -1.
        long rowId = db.insert(VIDEO_DETAILS, null, values);

        if (rowId != -1)
        {
            isInserted = true;
        }

        return isInserted;
    }

    /**
     * Lists one user's videos newest first, comparing created_date as text. An unknown user gives
     * an empty list.
     */
    public List<VideoDTO> getVideos(String userId)
    {
        List<VideoDTO> videoList = new ArrayList<VideoDTO>();

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "Select " + USER_ID + ", " + VIDEO_ID + ", " + VIDEO_TITLE + ", " + VIDEO_FILE_NAME + ", " + THUMBNAIL_FILE_NAME + ", " + CREATED_DATE + ", "
                + UPLOADED_DATE + ", " + IS_UPLOADED + " from " + VIDEO_DETAILS + " WHERE " + USER_ID + "= ?  ORDER BY " + CREATED_DATE + " DESC";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});

        while (cursor.moveToNext())
        {
            VideoDTO videoDTO = new VideoDTO();
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                videoDTO.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            }

            // video_id is an INTEGER column, but getString returns its text form, so key 12 comes
            // back as "12".
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_ID))))
            {
                videoDTO.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE))))
            {
                videoDTO.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_FILE_NAME))))
            {
                videoDTO.setVideoFilename(cursor.getString(cursor.getColumnIndex(VIDEO_FILE_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(THUMBNAIL_FILE_NAME))))
            {
                videoDTO.setThumbnailFilename(cursor.getString(cursor.getColumnIndex(THUMBNAIL_FILE_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(CREATED_DATE))))
            {
                videoDTO.setCreatedDate(cursor.getString(cursor.getColumnIndex(CREATED_DATE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE))))
            {
                videoDTO.setUploadedDate(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_UPLOADED))))
            {
                videoDTO.setIsUploaded(cursor.getString(cursor.getColumnIndex(IS_UPLOADED)));
            }

            videoList.add(videoDTO);
        }

        return videoList;
    }

    /**
     * Same mapping as getVideos(String), with an extra filter on the upload flag, such as "N" for
     * videos not yet uploaded. The comparison is an exact text match, so "n" would match nothing
     * stored here.
     */
    public List<VideoDTO> getVideos(String userId, String isUploaded)
    {
        List<VideoDTO> videoList = new ArrayList<VideoDTO>();

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "Select " + USER_ID + ", " + VIDEO_ID + ", " + VIDEO_TITLE + ", " + VIDEO_FILE_NAME + ", " + THUMBNAIL_FILE_NAME + ", " + CREATED_DATE + ", "
                + UPLOADED_DATE + ", " + IS_UPLOADED + " from " + VIDEO_DETAILS + " WHERE " + USER_ID + "= ? AND " + IS_UPLOADED + " = ?  ORDER BY " + CREATED_DATE + " DESC";

        Cursor cursor = db.rawQuery(query, new String[]{userId, isUploaded});

        while (cursor.moveToNext())
        {
            VideoDTO videoDTO = new VideoDTO();
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                videoDTO.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_ID))))
            {
                videoDTO.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE))))
            {
                videoDTO.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_FILE_NAME))))
            {
                videoDTO.setVideoFilename(cursor.getString(cursor.getColumnIndex(VIDEO_FILE_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(THUMBNAIL_FILE_NAME))))
            {
                videoDTO.setThumbnailFilename(cursor.getString(cursor.getColumnIndex(THUMBNAIL_FILE_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(CREATED_DATE))))
            {
                videoDTO.setCreatedDate(cursor.getString(cursor.getColumnIndex(CREATED_DATE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE))))
            {
                videoDTO.setUploadedDate(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_UPLOADED))))
            {
                videoDTO.setIsUploaded(cursor.getString(cursor.getColumnIndex(IS_UPLOADED)));
            }
            videoList.add(videoDTO);
        }
        return videoList;
    }

    /**
     * Sets is_uploaded to Y and stamps uploaded_date for one video. Returns the number of rows
     * changed, which is 0 when the id matches no row.
     */
    public long updateVideoUploaded(String videoId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(IS_UPLOADED, "Y");
        values.put(UPLOADED_DATE, Utils.getDateTime());

        return db.update(VIDEO_DETAILS, values, VIDEO_ID + "= ? ", new String[]{videoId});
    }

    /**
     * Finds a video by its file name and returns the key of the first match as text, or an empty
     * string when none matches.
     */
    public String getVideoId(String filename)
    {
        String videoId = "";
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT " + VIDEO_ID + " FROM " + VIDEO_DETAILS + " WHERE " + VIDEO_FILE_NAME + " = ? ";

        Cursor cursor = db.rawQuery(query, new String[]{filename});

        if (cursor.moveToFirst())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(this.VIDEO_ID))))
            {
                videoId = cursor.getString(cursor.getColumnIndex(this.VIDEO_ID));
            }
        }
        return videoId;
    }
    /* VIDEOS_DB_QUERY_ENDS */

    /* IMAGES_DB_QUERY_STARTS */
    public boolean insertInImages(ImageDTO imageDTO)
    {
        // Mirrors insertInVideos for images: is_uploaded starts at N, created_date is stamped
        // here, and true means insert did not return -1.
        boolean isInserted = false;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(USER_ID, imageDTO.getUserId());
        values.put(IMAGE_TITLE, imageDTO.getImageTitle());
        values.put(IMAGE_FILE_NAME, imageDTO.getImageFilename());
        values.put(CREATED_DATE, Utils.getDateTime());
        values.put(IS_UPLOADED, "N");

        long rowId = db.insert(IMAGE_DETAILS, null, values);

        if (rowId != -1)
        {
            isInserted = true;
        }

        return isInserted;
    }

    /**
     * Lists one user's images newest first by created_date compared as text, with the same
     * null-skipping mapping as the video lists.
     */
    public List<ImageDTO> getImages(String userId)
    {
        List<ImageDTO> imageList = new ArrayList<ImageDTO>();

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "Select " + USER_ID + ", " + IMAGE_ID + ", " + IMAGE_TITLE + ", " + IMAGE_FILE_NAME + ", " + CREATED_DATE + ", "
                + UPLOADED_DATE + ", " + IS_UPLOADED + " from " + IMAGE_DETAILS + " WHERE " + USER_ID + "= ?  ORDER BY " + CREATED_DATE + " DESC";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userId)});

        while (cursor.moveToNext())
        {
            ImageDTO imageDTO = new ImageDTO();
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                imageDTO.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IMAGE_ID))))
            {
                imageDTO.setImageId(cursor.getString(cursor.getColumnIndex(IMAGE_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IMAGE_TITLE))))
            {
                imageDTO.setImageTitle(cursor.getString(cursor.getColumnIndex(IMAGE_TITLE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IMAGE_FILE_NAME))))
            {
                imageDTO.setImageFilename(cursor.getString(cursor.getColumnIndex(IMAGE_FILE_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(CREATED_DATE))))
            {
                imageDTO.setCreatedDate(cursor.getString(cursor.getColumnIndex(CREATED_DATE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE))))
            {
                imageDTO.setUploadedDate(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_UPLOADED))))
            {
                imageDTO.setIsUploaded(cursor.getString(cursor.getColumnIndex(IS_UPLOADED)));
            }

            imageList.add(imageDTO);
        }

        return imageList;
    }

    /**
     * Adds an exact match on is_uploaded to getImages(String), for example "N" to list images
     * still waiting to upload.
     */
    public List<ImageDTO> getImages(String userId, String isUploaded)
    {
        List<ImageDTO> imageList = new ArrayList<ImageDTO>();

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "Select " + USER_ID + ", " + IMAGE_ID + ", " + IMAGE_TITLE + ", " + IMAGE_FILE_NAME + ", " + CREATED_DATE + ", "
                + UPLOADED_DATE + ", " + IS_UPLOADED + " from " + IMAGE_DETAILS + " WHERE " + USER_ID + "= ? AND " + IS_UPLOADED + " = ?  ORDER BY " + CREATED_DATE + " DESC";

        Cursor cursor = db.rawQuery(query, new String[]{userId, isUploaded});

        while (cursor.moveToNext())
        {
            ImageDTO imageDTO = new ImageDTO();
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(USER_ID))))
            {
                imageDTO.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IMAGE_ID))))
            {
                imageDTO.setImageId(cursor.getString(cursor.getColumnIndex(IMAGE_ID)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IMAGE_TITLE))))
            {
                imageDTO.setImageTitle(cursor.getString(cursor.getColumnIndex(IMAGE_TITLE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IMAGE_FILE_NAME))))
            {
                imageDTO.setImageFilename(cursor.getString(cursor.getColumnIndex(IMAGE_FILE_NAME)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(CREATED_DATE))))
            {
                imageDTO.setCreatedDate(cursor.getString(cursor.getColumnIndex(CREATED_DATE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE))))
            {
                imageDTO.setUploadedDate(cursor.getString(cursor.getColumnIndex(UPLOADED_DATE)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_UPLOADED))))
            {
                imageDTO.setIsUploaded(cursor.getString(cursor.getColumnIndex(IS_UPLOADED)));
            }

            imageList.add(imageDTO);
        }

        return imageList;
    }

    /**
     * Marks one image uploaded with the current time. Returns the number of rows changed, or 0
     * when the id matches no row.
     */
    public long updateImageUploaded(String imageId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(IS_UPLOADED, "Y");
        values.put(UPLOADED_DATE, Utils.getDateTime());

        return db.update(IMAGE_DETAILS, values, IMAGE_ID + "= ? ", new String[]{imageId});
    }

    /**
     * Returns the key of the first image stored under this file name, or an empty string when
     * there is none.
     */
    public String getImageId(String filename)
    {
        String imageId = "";
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT " + IMAGE_ID + " FROM " + IMAGE_DETAILS + " WHERE " + IMAGE_FILE_NAME + " = ? ";

        Cursor cursor = db.rawQuery(query, new String[]{filename});

        if (cursor.moveToFirst())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(this.IMAGE_ID))))
            {
                imageId = cursor.getString(cursor.getColumnIndex(this.IMAGE_ID));
            }
        }
        return imageId;
    }
    /* IMAGES_DB_QUERY_ENDS */

    public long deleteVideo(String videoId, String userId)
    {
        // The delete must match both the id and the user, so a video belonging to another user is
        // left alone and the count is 0.
        long result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            result = db.delete(VIDEO_DETAILS, VIDEO_ID + " = ? AND " + USER_ID + " = ?", new String[]{videoId, userId});
        }
        catch (Exception e)
        {
            // Any exception is printed, and the method returns 0 just as if no row had matched.
            e.printStackTrace();
        }
        finally
        {
            // Closes the connection from getWritableDatabase whether or not the delete threw.
            db.close();
        }
        return result;
    }

    public long deleteImage(String imageId, String userId)
    {
        // Same contract as deleteVideo for images: both ids must match, exceptions give 0, and the
        // connection is closed afterwards.
        long result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            result = db.delete(IMAGE_DETAILS, IMAGE_ID + " = ? AND " + USER_ID + " = ?", new String[]{imageId, userId});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.close();
        }
        return result;
    }

    /**
     * Records a callout code as seen. is_seen is always written as Y, by updating the existing row
     * or inserting a new one. Returns the rows updated or the new row id.
     */
    public long insertOrUpdateCallouts(String calloutCode)
    {
        long result = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(CALLOUT_CODE, calloutCode);
        values.put(IS_SEEN, "Y");

        Cursor cursor = db.rawQuery("SELECT " + CALLOUT_CODE + " FROM " + CALLOUTS + " WHERE " + CALLOUT_CODE + "= ? ", new String[]{calloutCode});

        if (cursor.moveToFirst())
        {
            result = db.update(CALLOUTS, values, CALLOUT_CODE + "= ? ", new String[]{calloutCode});
        }
        else
        {
            result = db.insert(CALLOUTS, null, values);
        }

        return result;
    }

    public boolean getIsSeen(String calloutCode)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String isSeen = null;

        Cursor cursor = db.rawQuery("SELECT " + IS_SEEN + " FROM " + CALLOUTS + " WHERE " + CALLOUT_CODE + " = ? ", new String[]{calloutCode});

        if (cursor.moveToFirst())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_SEEN))))
            {
                isSeen = cursor.getString(cursor.getColumnIndex(IS_SEEN));
            }
        }

        if (cursor.moveToFirst())
        {
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_SEEN))))
            {
                isSeen = cursor.getString(cursor.getColumnIndex(IS_SEEN));
            }
        }

        // True only when a row for this code exists and its is_seen equals Y, ignoring case. A
        // code that was never recorded gives false.
        return Utils.isDefined(isSeen) && isSeen.equalsIgnoreCase("Y") ? true : false;
    }

    /* NOTIFICATIONS_QUERY_STARTS */

    public NotificationDTO addNotifications_JSON_ToDB(RemoteMessage json)
    {
        // Stays null when the message has no data entry named message, or when that entry does not
        // parse as JSON.
        NotificationDTO notificationDTO = null;
        try
        {
            if (json != null && json.getData() != null && json.getData().get("message") != null)
            {
                // The value under message is itself a JSON string. Only the keys checked below are
                // read from it, and a key that is absent leaves that DTO field unset.
                JSONObject jsonObject = new JSONObject(json.getData().get("message"));

                notificationDTO = new NotificationDTO();

                // has() is checked first because JSONObject.getString throws on a missing key, and
                // that would abandon the remaining fields.
                if (jsonObject.has("notification_title") && Utils.isDefined(jsonObject.getString("notification_title")))
                {
                    notificationDTO.setNotificationTitle(jsonObject.getString("notification_title"));
                }

                if (jsonObject.has("notification_message") && Utils.isDefined(jsonObject.getString("notification_message")))
                {
                    notificationDTO.setNotificationMessage(jsonObject.getString("notification_message"));
                }

                if (jsonObject.has("image") && Utils.isDefined(jsonObject.getString("image")))
                {
                    notificationDTO.setImage(jsonObject.getString("image"));
                }

                if (jsonObject.has("video_id") && Utils.isDefined(jsonObject.getString("video_id")))
                {
                    notificationDTO.setVideoId(jsonObject.getString("video_id"));
                }

                if (jsonObject.has("datetime") && Utils.isDefined(jsonObject.getString("datetime")))
                {
                    // Unlike the console path, the time here comes from the payload, not from the
                    // device clock.
                    notificationDTO.setDateTime(jsonObject.getString("datetime"));
                }

                // Every notification stored from a push starts unread, which is what
                // getCountOfAllUnreadNotifications counts.
                notificationDTO.setIsRead("N");

                // The row id returned by addNotifications is not copied into the DTO, so the
                // returned object has no id. If insertOrThrow throws, the catch below still
                // returns the filled DTO even though nothing was stored.
                addNotifications(notificationDTO);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return notificationDTO;
    }

    public NotificationDTO addConsoleNotifications_JSON_ToDB(RemoteMessage json)
    {
        // Handles messages whose title and body sit in the Firebase notification payload rather
        // than in a JSON message entry. Extra fields come from the data map.
        NotificationDTO notificationDTO = null;
        try
        {
            if (json != null && json.getData() != null)
            {
                notificationDTO = new NotificationDTO();

                // getNotification() is null for a data-only message. The exception that follows is
                // caught below, and the DTO created above is returned without being stored.
                if (Utils.isDefined(json.getNotification().getBody()))
                {
                    notificationDTO.setNotificationMessage(json.getNotification().getBody());
                }
                if (Utils.isDefined(json.getNotification().getTitle()))
                {
                    notificationDTO.setNotificationTitle(json.getNotification().getTitle());
                }

                if (Utils.isDefined(json.getData().get("image")))
                {
                    notificationDTO.setImage(json.getData().get("image"));
                }

                if (Utils.isDefined(json.getData().get("video_id")))
                {
                    notificationDTO.setVideoId(json.getData().get("video_id"));
                }

                // Console messages carry no datetime field, so the device's current time from
                // Utils.getDateTime is stored instead.
                notificationDTO.setDateTime(Utils.getDateTime());

                notificationDTO.setIsRead("N");

                addNotifications(notificationDTO);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return notificationDTO;
    }

    /**
     * Writes only the defined fields to the row whose sr_no equals the DTO's id. Returns the
     * number of rows changed, which is 0 when the id matches nothing.
     */
    public int updateNotifications(NotificationDTO notificationDTO)
    {
        int result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        if (Utils.isDefined(notificationDTO.getNotificationTitle()))
        {
            values.put(NOTIFICATION_TITLE, notificationDTO.getNotificationTitle());
        }

        if (Utils.isDefined(notificationDTO.getNotificationMessage()))
        {
            values.put(NOTIFICATION_MESSAGE, notificationDTO.getNotificationMessage());
        }

        if (Utils.isDefined(notificationDTO.getImage()))
        {
            values.put(NOTIFICATION_IMAGE, notificationDTO.getImage());
        }
        if (Utils.isDefined(String.valueOf(notificationDTO.getDateTime())))
        {
            values.put(DATETIME, notificationDTO.getDateTime());
        }

        if (Utils.isDefined(notificationDTO.getVideoId()))
        {
            values.put(VIDEO_ID, notificationDTO.getVideoId());
        }

        if (Utils.isDefined(notificationDTO.getIsRead()))
        {
            values.put(IS_READ, notificationDTO.getIsRead());
        }

        if (db != null)
        {
            result = db.update(NOTIFICATIONS, values, SR_NO + " = ?", new String[]{notificationDTO.getId()});
            // Closes the connection right after the update. A later getWritableDatabase call on
            // this helper opens it again.
            db.close();
        }

        return result;
    }

    public long addNotifications(NotificationDTO notificationDTO)
    {
        // Logs the DTO's toString output at debug level before the insert.
        Log.d("addNotifications", notificationDTO.toString());
        // insertOrThrow raises an SQLException instead of returning -1, so -1 is returned here
        // only when the database handle is null.
        long result = -1;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        if (Utils.isDefined(notificationDTO.getNotificationTitle()))
        {
            values.put(NOTIFICATION_TITLE, notificationDTO.getNotificationTitle());
        }

        if (Utils.isDefined(notificationDTO.getNotificationMessage()))
        {
            values.put(NOTIFICATION_MESSAGE, notificationDTO.getNotificationMessage());
        }

        if (Utils.isDefined(notificationDTO.getImage()))
        {
            values.put(NOTIFICATION_IMAGE, notificationDTO.getImage());
        }
        if (Utils.isDefined(String.valueOf(notificationDTO.getDateTime())))
        {
            values.put(DATETIME, notificationDTO.getDateTime());
        }

        if (Utils.isDefined(notificationDTO.getVideoId()))
        {
            values.put(VIDEO_ID, notificationDTO.getVideoId());
        }

        if (Utils.isDefined(notificationDTO.getIsRead()))
        {
            values.put(IS_READ, notificationDTO.getIsRead());
        }

        if (db != null)
        {
            result = db.insertOrThrow(NOTIFICATIONS, null, values);
            db.close();
        }

        return result;
    }

    // code to get a single notification
    public NotificationDTO getNotifications(String srNo) throws ParseException
    {
        // Reads one notification by its sr_no through the COLUMNS projection. Returns null when no
        // row has that key.
        Cursor cursor = null;
        SQLiteDatabase db = this.getWritableDatabase();

        if (db != null)
        {
            cursor = db.query(NOTIFICATIONS, COLUMNS, SR_NO + "=?", new String[]{srNo}, null, null, null, null);
        }
        NotificationDTO notificationDTO = null;
        if (cursor.moveToFirst())
        {
            notificationDTO = new NotificationDTO();
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(SR_NO))))
            {
                // sr_no is an INTEGER key read back as text, so the id set on the DTO is, for
                // example, "7".
                notificationDTO.setId(cursor.getString(cursor.getColumnIndex(SR_NO)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(NOTIFICATION_TITLE))))
            {
                notificationDTO.setNotificationTitle(cursor.getString(cursor.getColumnIndex(NOTIFICATION_TITLE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(NOTIFICATION_MESSAGE))))
            {
                notificationDTO.setNotificationMessage(cursor.getString(cursor.getColumnIndex(NOTIFICATION_MESSAGE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(NOTIFICATION_IMAGE))))
            {
                notificationDTO.setImage(cursor.getString(cursor.getColumnIndex(NOTIFICATION_IMAGE)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(DATETIME))))
            {
                notificationDTO.setDateTime(cursor.getString(cursor.getColumnIndex(DATETIME)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_ID))))
            {
                notificationDTO.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_READ))))
            {
                notificationDTO.setIsRead(cursor.getString(cursor.getColumnIndex(IS_READ)));
            }
        }

        if (db != null)
        {
            // Closes the connection once the single row has been copied into the DTO.
            db.close();
        }
        if (notificationDTO != null)
        {
            Log.d("getBatch(" + srNo + ")", notificationDTO.toString());
        }

        return notificationDTO;
    }

    public List<NotificationDTO> getAllNotifications(Context context) throws ParseException
    {
        // Returns every notification newest first, with datetime compared as text. An empty table
        // gives an empty list.
        List<NotificationDTO> notificationDTOList = new LinkedList<NotificationDTO>();

        // 1. build the query
        String query = "SELECT  * FROM " + NOTIFICATIONS + " order by " + DATETIME + " DESC";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        if (db != null)
        {
            cursor = db.rawQuery(query, null);
        }

        // 3. go over each row, build the notification and add it to list
        NotificationDTO notificationDTO = null;
        while (cursor.moveToNext())
        {
            notificationDTO = new NotificationDTO();

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(SR_NO))))
            {
                notificationDTO.setId(cursor.getString(cursor.getColumnIndex(SR_NO)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(NOTIFICATION_TITLE))))
            {
                notificationDTO.setNotificationTitle(cursor.getString(cursor.getColumnIndex(NOTIFICATION_TITLE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(NOTIFICATION_MESSAGE))))
            {
                notificationDTO.setNotificationMessage(cursor.getString(cursor.getColumnIndex(NOTIFICATION_MESSAGE)));
            }

            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(NOTIFICATION_IMAGE))))
            {
                notificationDTO.setImage(cursor.getString(cursor.getColumnIndex(NOTIFICATION_IMAGE)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(DATETIME))))
            {
                notificationDTO.setDateTime(cursor.getString(cursor.getColumnIndex(DATETIME)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(VIDEO_ID))))
            {
                notificationDTO.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
            }
            if (Utils.isDefined(cursor.getString(cursor.getColumnIndex(IS_READ))))
            {
                notificationDTO.setIsRead(cursor.getString(cursor.getColumnIndex(IS_READ)));
            }

            // Add notification to the list
            notificationDTOList.add(notificationDTO);
        }
        // Logs the whole list at debug level before the connection is closed.
        Log.d("getAllChild()", notificationDTOList.toString());

        if (db != null)
        {
            db.close();
        }

        return notificationDTOList;
    }

    public int getCountOfAllUnreadNotifications()
    {
        int columnValue;

        SQLiteDatabase db = this.getWritableDatabase();

        // An install where the table is missing gets 0 without a query, so callers never see an
        // exception for an absent table.
        if (!isTableExists(db, NOTIFICATIONS, true))
        {
            columnValue = 0;
        }
        else
        {
            // 1. build the query
            String query = "SELECT  count(*) FROM " + NOTIFICATIONS + " WHERE " + IS_READ + "= ? ";

            // count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even
            // when nothing matches. Example: rows with is_read N, Y and N give 2.
            Cursor cursor = db.rawQuery(query, new String[]{"N"});

            cursor.moveToFirst();

            columnValue = cursor.getInt(0);

            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return columnValue;
    }

    /**
     * Sets is_read to whatever value is passed, for example Y once the user opens the
     * notification. Returns the number of rows changed.
     */
    public long changeNotificationReadStatus(String srNo, String isRead)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(IS_READ, isRead);

        // updating row
        return db.update(NOTIFICATIONS, values, SR_NO + " = ?", new String[]{String.valueOf(srNo)});
    }

    /**
     * With openDb true, a null or closed handle is replaced by getReadableDatabase before the
     * query runs. With openDb false, the given handle is used as it is.
     */
    public boolean isTableExists(SQLiteDatabase db, String tableName, boolean openDb)
    {
        boolean isExist = false;

        if (openDb)
        {
            if (db == null || !db.isOpen())
            {
                db = getReadableDatabase();
            }
        }

        // sqlite_master lists every schema object with the table it belongs to, so the name is
        // checked against tbl_name.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});

        if (cursor != null && !cursor.isClosed())
        {

            // DISTINCT limits the result to at most one row, so a count above 0 means the table is
            // present.
            if (cursor.getCount() > 0)
            {
                isExist = true;
            }

            cursor.close();
        }

        return isExist;
    }

    /**
     * Static, so onUpgrade can probe an old schema with the handle it was given. LIMIT 0 fetches
     * no rows, but the cursor still reports every column name.
     */
    public static boolean columnExistsInTable(SQLiteDatabase db, String tableName, String columnName)
    {
        boolean columnExists = false;
        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            // getColumnIndex returns -1 only when the name is not among the cursor's columns.
            // Example: fcm_id on a sign-in table created before that column existed.
            if (cursor.getColumnIndex(columnName) != -1)
            {
                columnExists = true;
            }
        }
        catch (SQLiteException e)
        {
            // A missing table makes rawQuery throw SQLiteException. That case is reported as the
            // column being absent.
            columnExists = false;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return columnExists;
    }
}

/*
 * Stores every incoming push message as a notification row and then picks how to show it.
 * handleIntent builds a NotificationDTO from the intent extras and saves it through
 * DatabaseHandler. If the app is not running, the intent goes to the superclass. If it is running,
 * the message is pushed into an open NotificationListActivity or shown through
 * Utils.showNotification. onMessageReceived is empty, so all handling happens in handleIntent.
 */
package in.quamenia.app.notifications;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.NotificationDTO;
import in.quamenia.app.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  SharedPreferences sp;
  SimpleDateFormat formatterT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  DatabaseHandler db;
  /**
   * Shared with NotificationListActivity, which sets it in onResume and clears it in onStop. It is
   * therefore non-null only while that screen is between those calls.
   */
  public static Activity currentActivity;

  NotificationDTO notification = null;

  @Override
  public final void handleIntent(Intent intent) {
    Log.e("intentGetete", intent.getExtras() + "");
    if (intent != null) {
      if (intent.getExtras() != null) {
        notification = new NotificationDTO();

        // Title and body come from the extras keys of the notification payload; video_id and image
        // are custom data keys.
        if (intent.hasExtra("gcm.notification.title")) {
          notification.setNotificationTitle(intent.getExtras().getString("gcm.notification.title"));
        }
        if (intent.hasExtra("gcm.notification.body")) {
          notification.setNotificationMessage(intent.getExtras().getString("gcm.notification.body"));
        }
        if (intent.hasExtra("video_id")) {
          notification.setVideoId(intent.getExtras().getString("video_id"));
        }
        if (intent.hasExtra("image")) {
          notification.setImage(intent.getExtras().getString("image"));
        }

        // The timestamp and unread flag "N" are set only when a title is defined; otherwise the
        // row is stored without them.
        if (notification != null && Utils.isDefined(notification.getNotificationTitle())) {
          notification.setDateTime(Utils.getDateTime());
          notification.setIsRead("N");
        }

        db = new DatabaseHandler(this);

        long id = db.addNotifications(notification);

        // Any id other than -1 is copied onto the DTO, so a later tap on this list item can update
        // the matching row.
        if (id != -1) {
          notification.setId(String.valueOf(id));
        }

        Log.e("notitit", notification + "");
      }
    }

    // db stays null when the intent has no extras, so it is closed only if it was opened above.
    if (db != null) {
      db.close();
    }

    if (!Utils.isAppRunning(this)) {
      super.handleIntent(intent);
    } else {
      if (notification != null) {
        if (currentActivity instanceof NotificationListActivity) {
          ((NotificationListActivity) currentActivity).reloadNow(notification);
        } else {
          try {
            sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The "NOTI" preference is passed to showNotification as an int, with 0 when the
            // preference is unset.
            Utils.showNotification(notification, sp.getInt("NOTI", 0), this);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }
}

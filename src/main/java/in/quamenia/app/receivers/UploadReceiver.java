/*
 * Handles the broadcast that reports how an upload ended, reading the status extra and whichever
 * of video_path or image_path is set, with video checked first. When extras are present and a path
 * is set, it removes the preference key that AlertDFragment wrote when the upload started: the
 * database video id, or "image_" plus the image id. Only status 1 also marks the database row as
 * uploaded and posts a notification. That notification opens MyRecordingsTab or MyClicksTab with
 * the message, title, status and from_notification extras.
 */
package in.quamenia.app.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import in.quamenia.app.R;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.utils.Utils;

public class UploadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("on receive custom", "custom");
		Uri defaultSoundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel removes the notification once it is tapped, and the default notification
		// sound plays when it is posted.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.success)
				.setColor(Color.argb(255, 0, 153, 0))
				.setSound(defaultSoundUri).setAutoCancel(true);
		Intent notifyIntent = new Intent();
		DatabaseHandler db = new DatabaseHandler(context);
		// An intent with no extras is ignored. A missing status reads as 0 and falls to the last
		// branch, which only clears the key.
		if (intent.getExtras() != null) {
			int status = intent.getIntExtra("status", 0);
			if (status == 1) {
				// An intent carrying both paths is handled as a video. The id is looked up twice:
				// once to mark the row, and once as the unprefixed preference key AlertDFragment
				// stores for videos.
				if (Utils.isDefined(intent.getStringExtra("video_path"))) {
					db.updateVideoUploaded(db.getVideoId(intent
							.getStringExtra("video_path")));
					Utils.removeFromPrefs(context, db.getVideoId(intent
							.getStringExtra("video_path")));
					builder.setContentText(String.format(
							"Thank you for uploading %s through the VNM TV app.",
							"video"));
					builder.setContentTitle("Video Upload - VNM TV");
					notifyIntent = new Intent(context, MyRecordingsTab.class);
					notifyIntent.putExtra("message",
							String.format("Thank you for uploading %s through the VNM TV app.", "video"));
					notifyIntent.putExtra("title","Video Upload - VNM TV");
				} else if (Utils
						.isDefined(intent.getStringExtra("image_path"))) {
					db.updateImageUploaded(db.getImageId(intent
							.getStringExtra("image_path")));
					// Image keys carry the "image_" prefix, matching how AlertDFragment writes
					// them.
					Utils.removeFromPrefs(context, "image_" + db.getImageId(intent
							.getStringExtra("image_path")));
					builder.setContentText(String.format(
							"Thank you for uploading %s through the VNM TV app.",
							"image"));
					builder.setContentTitle("Image Upload - VNM TV");
					notifyIntent = new Intent(context, MyClicksTab.class);
					notifyIntent.putExtra("message",
							String.format("Thank you for uploading %s through the VNM TV app.", "image"));
					notifyIntent.putExtra("title","Image Upload - VNM TV");
				}
				notifyIntent.putExtra("status", status);
				notifyIntent.putExtra("from_notification", true);
				// With request code 1 and FLAG_UPDATE_CURRENT, a PendingIntent matching an
				// existing one is reused with these new extras, so a tap shows the latest message.
				PendingIntent notifyPendingIntent = PendingIntent.getActivity(
						context, 1, notifyIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(notifyPendingIntent);
				// The notification id is fixed at 0, so a new success replaces the earlier upload
				// notification instead of adding another.
				mgr.notify(0, builder.build());
			} else if (status == 2) {
				if (Utils.isDefined(intent.getStringExtra("video_path"))) {
					Utils.removeFromPrefs(context, db.getVideoId(intent
							.getStringExtra("video_path")));
				} else if (Utils
						.isDefined(intent.getStringExtra("image_path"))) {
					Utils.removeFromPrefs(context, "image_" + db.getImageId(intent
							.getStringExtra("image_path")));
				}
			} else {
				if (Utils.isDefined(intent.getStringExtra("video_path"))) {
					Utils.removeFromPrefs(context, db.getVideoId(intent
							.getStringExtra("video_path")));
				} else if (Utils
						.isDefined(intent.getStringExtra("image_path"))) {
					Utils.removeFromPrefs(context, "image_" + db.getImageId(intent
							.getStringExtra("image_path")));
				}
			}
		}
	}
}

package in.quamenia.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Starts camera or gallery pickers. Results come back to the activity with request codes 200
 * (video), 100 (photo) and 1 (gallery). fileUri and mCurrentPhotoPath keep the output target for
 * the caller.
 */
public class CaptureUtil {
	public Context context;
	public Activity activity;
	public Intent intent;
	public Uri fileUri;
	public String timeStamp;
	public String mCurrentPhotoPath;

	/**
	 * Both context and activity must be set before fileChooser or the capture methods are called.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void fileChooser() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("What would you like to do?");
		builder.setItems(VideoConstants.OPTIONS_IN_MAIN_CLICK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Options are matched by their label text, so these strings must match
						// VideoConstants.OPTIONS_IN_MAIN_CLICK.
						if (VideoConstants.OPTIONS_IN_MAIN_CLICK[item]
								.equals("Take a picture")) {
							dialog.dismiss();
							takePic();
						} else if (VideoConstants.OPTIONS_IN_MAIN_CLICK[item]
								.equals("Record a video")) {
							dialog.dismiss();
							captureVideo();
						} else if (VideoConstants.OPTIONS_IN_MAIN_CLICK[item]
								.equals("Upload from Gallery")) {
							dialog.dismiss();
							gallery();
						}
					}
				});
		builder.create().show();
	}

	public void captureVideo() {
		// this.intent is the plain action used to build the chooser. The local intent is pinned to
		// the system app resolved with MATCH_SYSTEM_ONLY, where there is one.
		this.intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		ResolveInfo resolveInfo = activity.getPackageManager()
				.resolveActivity(intent, PackageManager.MATCH_SYSTEM_ONLY);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (resolveInfo != null) // else the chooser offers the apps that aren't system apps
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = FileProvider.getUriForFile(activity, "in.quamenia.app.provider", getOutputMediaFile(VideoConstants.TEMP_FILE_VIDEO));
			// Only this branch stores the path with a "file:" prefix. The others store a bare
			// path.
			mCurrentPhotoPath = "file:" + Utils.save(VideoConstants.TEMP_FILE_VIDEO, timeStamp).getAbsolutePath(); // the file fileUri names, not a newer stamp
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// Below API 16 on a tablet, neither field is set, so fileUri keeps its earlier value.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				if (!Utils.isTablet(context)) {
					fileUri = getOutputMediaFileUri(VideoConstants.MEDIA_TYPE_VIDEO);
					mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
				}
			} else {
				if (Utils.isTablet(context)) {
					fileUri = getOutputMediaFileUri(VideoConstants.MEDIA_TYPE_VIDEO);
					mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
				} else {
					fileUri = getOutputMediaFileUri(VideoConstants.TEMP_FILE_VIDEO);
					mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
				}
			}
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// Quality 1 is high quality, and the recording stops at 60 seconds.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
		Intent chooserIntent = Intent.createChooser(this.intent,
				"Record Using");
		// This replaces the chooser's target with the pinned intent that carries the output URI
		// and limits.
		chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
		activity.startActivityForResult(chooserIntent, VideoConstants.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
	}

	public void takePic() {
		this.intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo resolveInfo = activity.getPackageManager()
				.resolveActivity(intent, PackageManager.MATCH_SYSTEM_ONLY);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (resolveInfo != null) // else the chooser offers the apps that aren't system apps
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = FileProvider.getUriForFile(activity, "in.quamenia.app.provider", getOutputMediaFile(VideoConstants.TEMP_FILE_IMAGE));
			mCurrentPhotoPath = "file:" + Utils.save(VideoConstants.TEMP_FILE_IMAGE, timeStamp).getAbsolutePath(); // the file fileUri names, not a newer stamp
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				fileUri = getOutputMediaFileUri(VideoConstants.MEDIA_TYPE_IMAGE);
				mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
			} else {
				if (Utils.isTablet(context)) {
					fileUri = getOutputMediaFileUri(VideoConstants.MEDIA_TYPE_IMAGE);
					mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
				} else {
					fileUri = getOutputMediaFileUri(VideoConstants.TEMP_FILE_IMAGE);
					mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
				}
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		Intent chooserIntent = Intent.createChooser(this.intent,
				"Capture Using");
		chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
		activity.startActivityForResult(chooserIntent, VideoConstants.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	private void gallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		if (!Utils.isTablet(context)) {
			intent.setType("*/*");
			String[] mimeTypes = {"image/*", "video/*"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		} else {
			intent.setType("*/*"); // "image/*, video/*" is no MIME type: the extra names the two
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
		}
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(
				Intent.createChooser(intent, "Select an image or video to upload"),
				VideoConstants.REQUEST_CODE_GALLERY);
	}

	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Each call takes a new timestamp and overwrites timeStamp. The type number goes to Utils.save
	 * unchanged.
	 */
	private File getOutputMediaFile(int type) {
		this.timeStamp = Utils.getTimeStamp();
		return Utils.save(type, this.timeStamp);
	}
}

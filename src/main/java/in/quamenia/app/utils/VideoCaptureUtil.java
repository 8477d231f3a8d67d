/*
 * Lets the user choose, from a pick-list dialog, how to get a photo or video, then starts the
 * camera or a gallery picker through the host activity for a result. takePic and captureVideo
 * first create the output file through Utils.save with a fresh time stamp. They pass it to the
 * camera as EXTRA_OUTPUT and record its path in mCurrentPhotoPath for reading when the result
 * comes back. setContext and setActivity must be called before any chooser or capture method,
 * because the dialogs use the context and every launch goes through the activity. Results arrive
 * in the activity's onActivityResult under the VideoConstants request codes.
 */
package in.quamenia.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class VideoCaptureUtil {
    public Context context;
    public Activity activity;
    /**
     * Stamp of the latest output file; getOutputMediaFile sets it, and the capture methods reuse
     * it to rebuild that file's path.
     */
    public String timeStamp;
    public Uri fileUri;
    public Intent intent;
    /**
     * Path of the latest capture target. From Android N on it carries a "file:" prefix; below N it
     * is the bare path of fileUri.
     */
    public String mCurrentPhotoPath;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lists the main options and dispatches on the tapped label's text rather than its index, so
     * the branches depend on the exact strings in OPTIONS_IN_MAIN_CLICK; a label that matches none
     * does nothing.
     */
    public void fileChooser() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this.context);
        ab.setTitle("What would you like to do?");
        ab.setItems(VideoConstants.OPTIONS_IN_MAIN_CLICK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (VideoConstants.OPTIONS_IN_MAIN_CLICK[which].equals("Click a Pic")) {
                            takePic();
                            dialog.dismiss();
                        } else if (VideoConstants.OPTIONS_IN_MAIN_CLICK[which].equals("Create a Video")) {
                            captureVideo();
                            dialog.dismiss();
                        } else if (VideoConstants.OPTIONS_IN_MAIN_CLICK[which].equals("Choose from Gallery")) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivityForResult(Intent.createChooser(intent, "Select a file"), VideoConstants.REQUEST_CODE_GALLERY);
                        }
                    }
                }).create().show();
    }

    /**
     * Same label-based dispatch as fileChooser over OPTIONS_IN_VIDEO_CLICK, limited to recording a
     * video or picking from the gallery.
     */
    public void videoChooser() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this.context);
        ab.setTitle("What would you like to do?");
        ab.setItems(VideoConstants.OPTIONS_IN_VIDEO_CLICK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (VideoConstants.OPTIONS_IN_VIDEO_CLICK[which].equals("Create a Video")) {
                            captureVideo();
                            dialog.dismiss();
                        } else if (VideoConstants.OPTIONS_IN_VIDEO_CLICK[which].equals("Choose from Gallery")) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivityForResult(Intent.createChooser(intent, "Select a file"), VideoConstants.REQUEST_CODE_GALLERY);
                            dialog.dismiss();
                        }
                    }
                }).create().show();
    }

    /**
     * Same label-based dispatch over OPTIONS_IN_IMAGE_CLICK, limited to taking a photo or picking
     * from the gallery.
     */
    public void imageChooser() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this.context);
        ab.setTitle("What would you like to do?");
        ab.setItems(VideoConstants.OPTIONS_IN_IMAGE_CLICK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (VideoConstants.OPTIONS_IN_IMAGE_CLICK[which].equals("Click a Pic")) {
                            takePic();
                            dialog.dismiss();
                        } else if (VideoConstants.OPTIONS_IN_IMAGE_CLICK[which].equals("Choose from Gallery")) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivityForResult(Intent.createChooser(intent, "Select a file"), VideoConstants.REQUEST_CODE_GALLERY);
                            dialog.dismiss();
                        }
                    }
                }).create().show();
    }

    /**
     * Starts the camera to record a video into a file created here; the result returns under
     * CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE.
     */
    public void captureVideo() {
        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(activity, "in.quamenia.app.provider", getOutputMediaFile(VideoConstants.MEDIA_TYPE_VIDEO));
            mCurrentPhotoPath = "file:" + Utils.save(VideoConstants.MEDIA_TYPE_VIDEO, timeStamp).getAbsolutePath(); // the file fileUri names, not a newer stamp
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            fileUri = getOutputMediaFileUri(VideoConstants.MEDIA_TYPE_VIDEO);
            mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Quality 1 asks for high quality, and the duration limit is in seconds, so recording
        // stops at two minutes.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
        activity.startActivityForResult(intent, VideoConstants.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Photo counterpart of captureVideo, with the same choice of Uri by Android version; the
     * result returns under CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void takePic() {
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(activity, "in.quamenia.app.provider", getOutputMediaFile(VideoConstants.MEDIA_TYPE_IMAGE));
            mCurrentPhotoPath = "file:" + Utils.save(VideoConstants.MEDIA_TYPE_IMAGE, timeStamp).getAbsolutePath(); // the file fileUri names, not a newer stamp
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            fileUri = getOutputMediaFileUri(VideoConstants.MEDIA_TYPE_IMAGE);
            mCurrentPhotoPath = fileUri.getPath(); // the file fileUri names, not a newer stamp
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        activity.startActivityForResult(intent, VideoConstants.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Used only below Android N, where a plain file Uri may still be passed to the camera.
     */
    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Stores a new stamp before building the file, so the capture methods can call Utils.save
     * again with the same stamp and get the same path. Each call here replaces timeStamp.
     */
    private File getOutputMediaFile(int type) {
        timeStamp = Utils.getTimeStamp();
        return Utils.save(type, timeStamp);
    }
}

/*
 * Compresses one video off the main thread, then saves it with a thumbnail for a signed-in user.
 * doInBackground passes the source path and the second argument to Compressor with a label chosen
 * by type, and a URISyntaxException leaves the result null. onPostExecute closes the progress
 * dialog. For an active user it writes a thumbnail, stores a VideoDTO in the local database, and
 * then opens MyRecordingsTab for recorded videos or an upload dialog for type 1. A null or
 * undefined result shows a toast, and a missing or inactive user gets the sign-in dialog.
 */
package in.quamenia.app.compress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.dto.VideoDTO;
import in.quamenia.app.utils.AlertDFragment;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;
import in.quamenia.compressor.Compressor;

import java.io.File;
import java.net.URISyntaxException;

public class VideoCompressAsyncTask extends AsyncTask<String, String, String> {
    Activity activity;
    Context mContext;
    String timeStamp;
    int type;
    UserInfoDTO userInfo;
    DatabaseHandler db;
    ProgressDialog progressDialog;

    public VideoCompressAsyncTask(Activity activity, Context mContext, String timeStamp, int type, UserInfoDTO userInfo) {
        this.activity = activity;
        this.mContext = mContext;
        this.timeStamp = timeStamp;
        this.type = type;
        this.userInfo = userInfo;
        db = new DatabaseHandler(mContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = Utils.showProgressDialog(mContext, "Processing Video..");
        // The null check lets onPreExecute carry on without a dialog when Utils.showProgressDialog
        // returns none.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        String filePath = null;
        try {
            // Recorded videos use the label video; every other type, type 1 included, uses
            // gallery.
            if (type == VideoConstants.MEDIA_TYPE_VIDEO) { // for user recorded videos
                filePath = Compressor.with(mContext).compressVideo(strings[0], "video", timeStamp, strings[1]);
            } else {
                filePath = Compressor.with(mContext).compressVideo(strings[0], "gallery", timeStamp, strings[1]);
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return filePath;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
       Utils.dismissProgressDialog(progressDialog);
        if (Utils.isDefined(path)) {
            if (userInfo != null && Utils.isDefined(userInfo.getEmailId()) && Utils.isDefined(userInfo.getIsActive()) && userInfo.getIsActive().equalsIgnoreCase("Y")) {

                Log.i("Compressor", "Path: " + path);
                if (type == VideoConstants.MEDIA_TYPE_VIDEO) {
                    // The temp folder named by timeStamp is deleted only for recorded videos,
                    // after compression has written its output.
                    Utils.DeleteRecursive(Utils.getTempDir(timeStamp + "/"));
                }
                Uri uri = Uri.parse(path);
                Utils.createAndSaveThumbnail(uri, timeStamp, Utils.getVideoStorageDir(timeStamp).getPath());
                final File videoPath = new File(path);

                // The thumbnail path is rebuilt from timeStamp instead of being returned by the
                // save call, so it must match the file Utils.createAndSaveThumbnail writes: for
                // timeStamp 1700 it is thumb_1700.jpeg inside getVideoStorageDir("1700").
                File thumbPath = new File(Utils.getVideoStorageDir(timeStamp).getPath() + '/' + "thumb_" + timeStamp + ".jpeg");

                VideoDTO videoDTO = Utils.saveVideoInDB(userInfo.getUserId(), videoPath, thumbPath);
                if (videoDTO != null) {
                    // When the DTO is null or the insert fails, the task ends with no message.
                    if (db.insertInVideos(videoDTO)) {
                        if (type == VideoConstants.MEDIA_TYPE_VIDEO) {
                            Intent intent = new Intent(mContext, MyRecordingsTab.class);
                            mContext.startActivity(intent);
                        } else if (type == 1) {
                            Log.e("file paths", videoPath.getAbsolutePath() + " img " + thumbPath.getAbsolutePath());
                            if (Utils.isDefined(userInfo.getUserId())) {
                                AlertDFragment uploadDialogFragment = new AlertDFragment(mContext, activity, "video", videoPath.getAbsolutePath(), videoPath.getName(), thumbPath.getAbsolutePath(), userInfo, null);
                                uploadDialogFragment.show(activity.getFragmentManager(), "Alert Dialog Fragment");
                                uploadDialogFragment.setCancelable(false);
                            }
                        }
                    }

                }
            } else {
                Utils.showSignInDialog(mContext);
            }
        } else {
            Toast.makeText(mContext, "Unable to compress video", Toast.LENGTH_SHORT).show();
        }
    }


}

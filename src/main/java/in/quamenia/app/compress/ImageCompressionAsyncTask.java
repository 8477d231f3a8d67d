/*
 * Compresses one image off the main thread and then files the result for a signed-in user.
 * onPreExecute shows a blocking progress dialog, doInBackground hands the source path and output
 * directory to Compressor, and onPostExecute closes the dialog and acts on the returned path. A
 * usable path from an active user is saved as an ImageDTO in the local database; a camera capture
 * then opens MyClicksTab, and type 1 opens an upload dialog. A failed compression shows a toast,
 * and an inactive or missing user gets the sign-in dialog.
 */
package in.quamenia.app.compress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.ImageDTO;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.AlertDFragment;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;
import in.quamenia.compressor.Compressor;

import java.io.File;

public class ImageCompressionAsyncTask extends AsyncTask<String, String, String> {
    private Activity activity;
    private Context mContext;
    private String timeStamp;
    private int type;
    private UserInfoDTO userInfo;
    private DatabaseHandler db;
    private ProgressDialog pDialog;

    public ImageCompressionAsyncTask(Activity activity, Context mContext, String timeStamp, int type, UserInfoDTO userInfo) {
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
        showProgressDialog();
    }

    @Override
    protected String doInBackground(String... strings) {
        // execute must receive at least two strings, the image path and the output directory path;
        // a shorter array throws here.
        return Compressor.with(mContext).compress(strings[0], timeStamp, new File(strings[1]));
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        hideProgressDialog();
        if (Utils.isDefined(path)) {
            // A user counts as signed in only with an email and with an active flag equal to Y in
            // any letter case.
            if (userInfo != null && Utils.isDefined(userInfo.getEmailId()) && Utils.isDefined(userInfo.getIsActive()) && userInfo.getIsActive().equalsIgnoreCase("Y")) {

                Log.i("Compressor", "Path: " + path);
                // The timeStamp temp folder is removed only for camera captures, and only after
                // compression has produced its output.
                if (type == VideoConstants.MEDIA_TYPE_IMAGE) {
                    Utils.DeleteRecursive(Utils.getTempDir(timeStamp + "/"));
                }
                File imgPath = new File(path);
                ImageDTO imageDTO = Utils.saveImageInDB(userInfo.getUserId(), imgPath);
                if (imageDTO != null) {
                    // If the DTO cannot be built or the insert fails, nothing further happens and
                    // no message is shown.
                    if (db.insertInImages(imageDTO)) {
                        if (type == VideoConstants.MEDIA_TYPE_IMAGE) {
                            Intent intent = new Intent(mContext, MyClicksTab.class);
                            mContext.startActivity(intent);
                        } else if (type == 1) {
                            if (Utils.isDefined(userInfo.getUserId())) {
                                AlertDFragment uploadDialogFragment = new AlertDFragment(mContext, activity, "image", null, imgPath.getName(), imgPath.getAbsolutePath(), userInfo, null);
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
            Toast.makeText(mContext, "Unable to compress image", Toast.LENGTH_SHORT).show();
        }
    }


    private void showProgressDialog() {
        if (pDialog != null) {
            pDialog = null;
        }
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage("Processing image...");
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.show();

    }

    private void hideProgressDialog() {
        // Dismissing can throw once the dialog's window is gone; the exception is printed so that
        // onPostExecute still runs its remaining steps.
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

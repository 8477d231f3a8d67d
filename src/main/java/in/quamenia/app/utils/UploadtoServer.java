/*
 * Uploads a video with its thumbnail, or a single image, to the server from the calling UI context
 * without blocking. Each upload method checks its arguments, shows a progress dialog, builds the
 * multipart parts and hands the Retrofit call to handleResponse, which enqueues it and returns at
 * once. The callbacks later dismiss the dialog, mark the matching local database row uploaded on
 * success, and show a success or failure message. The upload methods therefore report nothing
 * through their return. The progress dialog field is shared between the method that shows it and
 * the callback that dismisses it.
 */
package in.quamenia.app.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.ServerResponse;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadtoServer {
    /**
     * Held as a field so the callback, which runs later, can dismiss the dialog this upload
     * showed.
     */
    private ProgressDialog progressDialog;
    private DatabaseHandler db;
    private  Context context;

    /**
     * The context has to be able to show dialogs and toasts, since every path shows one.
     */
    public UploadtoServer(Context context){
        this.context=context;
    }
    /**
     * Sends the video as form field "file" with a generic media type and the thumbnail as "image",
     * plus text parts for both file names, the description and the user id. Undefined arguments
     * log the values and show a short toast instead of sending.
     */
    public void uploadFile(String videoPath,String thumbPath, String description, String userId) throws IOException {

        if(Utils.isDefined(videoPath) && Utils.isDefined(thumbPath) && Utils.isDefined(description) && Utils.isDefined(userId)){
            // Utils.showProgressDialog may give null, hence the check before show.
            progressDialog = Utils.showProgressDialog(context);
            if(progressDialog != null){
                progressDialog.show();
            }
            File videoFile = new File(videoPath);
            File thumbImageFile = new File(thumbPath);
            RequestBody videoBody = RequestBody.create(MediaType.parse("*/*"), videoFile);
            MultipartBody.Part videomultipartbody= MultipartBody.Part.createFormData("file", videoFile.getName(), videoBody);
            RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), videoFile.getName());
            RequestBody thumbimageBody = RequestBody.create(MediaType.parse("image/*"), thumbImageFile);
            MultipartBody.Part thumbimagemultipartbody= MultipartBody.Part.createFormData("image", thumbImageFile.getName(), thumbimageBody);
            RequestBody thumbimagefilename = RequestBody.create(MediaType.parse("text/plain"), thumbImageFile.getName());
            RequestBody video_metadata = RequestBody
                    .create(
                            MediaType.parse("text/plain"), description);
            RequestBody user_id = RequestBody
                    .create(
                            MediaType.parse("text/plain"), userId);
            YouTubeInterface youTubeInterface = YouTubeClient.getRetrofit().create(YouTubeInterface.class);
            Call<ServerResponse> call = youTubeInterface.uploadFile(videomultipartbody, filename,thumbimagemultipartbody,thumbimagefilename, video_metadata, user_id);
            handleResponse("video",videoPath,call);
        }else{
            Log.e("data",videoPath+" "+thumbPath+" "+description+" "+userId);
            Toast.makeText(context, "oops", Toast.LENGTH_SHORT).show();
        }
    }

    public void uploadImageFile(String imagePath, String description, String userId) throws IOException {

        if(Utils.isDefined(imagePath) && Utils.isDefined(description) && Utils.isDefined(userId)){
            progressDialog = Utils.showProgressDialog(context);
            if(progressDialog != null){
                progressDialog.show();
            }
            File imageFile = new File(imagePath);

            RequestBody filePart = RequestBody.create(MediaType.parse("image/*"), imageFile);
            MultipartBody.Part file = MultipartBody.Part.createFormData("image", imageFile.getName(), filePart);
            RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), imageFile.getName());
            RequestBody image_metadata = RequestBody
                    .create(
                            MediaType.parse("text/plain"), description);
            RequestBody user_id = RequestBody
                    .create(
                            MediaType.parse("text/plain"), userId);
            YouTubeInterface youTubeInterface = YouTubeClient.getRetrofit().create(YouTubeInterface.class);
            Call<ServerResponse> call = youTubeInterface.uploadImageFile(file, filename, image_metadata, user_id);
            handleResponse("image",imagePath,call);

        }else{
            Log.e("data",imagePath+" "+description+" "+userId);
            Toast.makeText(context, "oops", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Enqueues a clone, since a Retrofit call can run only once, and returns before any answer.
     * type picks the database table and the message wording, e.g. "Your image has been
     * successfully uploaded"; path is the key used to find the row to mark.
     */
    private void handleResponse(final String type, final String path, Call<ServerResponse> call){
        if(call != null) {
            call.clone().enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    ServerResponse serverResponse = response.body();
                    // Dismissed first on every response, whether the upload succeeded or not.
                    Utils.dismissProgressDialog(progressDialog);
                    if (serverResponse != null) {
                        Log.e("responseerror",response.toString());
                        // Only status 1 counts as success and updates the database. A null body,
                        // which Retrofit gives for an unsuccessful HTTP status, is reported as a
                        // failure like any other status.
                        if (serverResponse.getStatus() == 1) {
                            Log.e("response1",response.toString());
                            db = new DatabaseHandler(context);
                            if(type.equalsIgnoreCase("video")){
                                String id = db.getVideoId(path);
                                db.updateVideoUploaded(id);
                            }else if(type.equalsIgnoreCase("image")){
                                String id = db.getImageId(path);
                                db.updateImageUploaded(id);
                            }
                            Utils.showSuccessMessage(context, "Your " + type + " has been successfully uploaded", "Success");
                        } else {
                            Utils.showSuccessMessage(context, "Your " + type + " has not uploaded", "Failed");
                        }

                    } else {
                        Utils.showSuccessMessage(context, "Your " + type + " has not uploaded", "Failed");
                        Log.v("Responsenull", response.toString());
                    }
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    t.printStackTrace();
                    Log.e("failureerror", "" + t);
                    Utils.dismissProgressDialog(progressDialog);
                    Utils.showSuccessMessage(context, "Your " + type + " has not uploaded", "Failed");
                }
            });

        }
    }
}

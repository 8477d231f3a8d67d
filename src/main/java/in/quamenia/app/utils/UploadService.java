/*
 * Uploads a recorded video with its thumbnail, or a single image, to the app's server from a
 * background IntentService, and reports progress and outcome through one status notification.
 * onHandleIntent reads the paths, description, user id and upload type from the intent extras,
 * builds the notification, then calls uploadFile or uploadImageFile. These wrap the files as
 * multipart parts, sending the main file through ProgressBarRequestBody so byte progress reaches
 * onProgressUpdate and NotifyProgress. handleResponse sends the request and blocks the worker
 * thread until a callback has marked the local database row uploaded and posted the final
 * notification through NotifyResponse. The notification builder, the last built notification and
 * uploadType are fields shared across these steps.
 */
package in.quamenia.app.utils;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import in.quamenia.app.R;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.ServerResponse;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes itself as the listener to each ProgressBarRequestBody it creates, so upload progress
 * comes back into this service.
 */
public class UploadService extends IntentService implements ProgressBarRequestBody.UploadCallbacks {
    private NotificationManager notificationManager;
    private Notification notification;
    private Context context;
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_ERROR = 2;
    public static final String STATUS_FINISHED = "uploadFinished";
    private int result = STATUS_RUNNING;
    /**
     * Every notify call uses this id, so each progress or result update replaces the one shown
     * before rather than adding another.
     */
    private int NOTIFICATIONID = 0;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Text shown before the first progress callback arrives.
     */
    private String upload_description = "0% uploaded";
    private String failure_title = "Failed!";
    private String success_title = "Success!";
    private String failure_due_to_network_desc = "Please check your internet connection and try again!";
    /**
     * Default texts; onHandleIntent rewrites the upload title and the failure and success
     * descriptions with the upload type when one is given, e.g. "Uploading video to VNM TV".
     */
    private String upload_title = "Uploading to VNM TV";
    private String failure_description = "Upload to VNM TV has failed. Please try again!";
    private String success_description = "Thank you for uploading through the VNM TV app.";
    private ServerResponse uploadResponse;
    /**
     * Static, so isMyServiceRunning can write it and other classes can read it without an
     * instance.
     */
    public static boolean isServiceRunning;
    /**
     * Intent extra keys a caller sets when starting this service; onHandleIntent reads each of
     * them.
     */
    public static final String USER_ID = "userId";
    public static final String UPLOAD_TYPE = "upload_type";
    public static final String DESC = "desc";
    public static final String VIDEO_FILEPATH = "videopath";
    public static final String THUMB_FILEPATH = "thumbpath";
    /**
     * Set from the intent and read later by NotifyResponse to pick which screen the finished
     * notification opens.
     */
    String uploadType;

    /**
     * IntentService needs a no-argument constructor; the name passed is used for its worker
     * thread.
     */
    public UploadService() {
        super(UploadService.class.getName());
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking wait in
     * handleResponse does not stall the UI. Nothing is uploaded when the upload type is missing,
     * or when any extra that type needs is undefined. A type other than video or image, compared
     * ignoring case, only builds the notification object and never posts it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        context = UploadService.this;
        if (!isMyServiceRunning(UploadService.class)) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String videoPath = intent.getStringExtra(VIDEO_FILEPATH);
            String thumbPath = intent.getStringExtra(THUMB_FILEPATH);
            String description = intent.getStringExtra(DESC);
            String userId = intent.getStringExtra(USER_ID);
            uploadType = intent.getStringExtra(UPLOAD_TYPE);
            if (Utils.isDefined(uploadType)) {
                upload_title = "Uploading " + uploadType + " to VNM TV";
                failure_description = "Failure uploading " + uploadType + " to VNM TV. Please try again!";
                success_description = "Thank you for uploading " + uploadType + " through the VNM TV app.";
                try {
                    // The builder must exist before the upload starts, since NotifyProgress does
                    // nothing while it is null.
                    buildNotification(upload_title, upload_description);
                    if (uploadType.equalsIgnoreCase("video")) {
                        // A video needs all four extras; an image needs no video path and sends
                        // the thumbnail path as the image itself.
                        if (Utils.isDefined(videoPath) && Utils.isDefined(thumbPath) && Utils.isDefined(description) && Utils.isDefined(userId))
                            uploadResponse = uploadFile(videoPath, thumbPath, description, userId);
                    } else if (uploadType.equalsIgnoreCase("image")) {
                        if (Utils.isDefined(thumbPath) && Utils.isDefined(description) && Utils.isDefined(userId))
                            uploadResponse = uploadImageFile(thumbPath, description, userId);
                    }
                } catch (IOException e) {
                    // The upload methods declare IOException; here it becomes a status 0 response
                    // carrying the exception text and is reported as a failed upload.
                    e.printStackTrace();
                    uploadResponse = new ServerResponse();
                    uploadResponse.setStatus(0);
                    uploadResponse.setMessage(e.getMessage());
                    NotifyResponse(failure_title, failure_description, uploadResponse);
                }
            }
        } else {
            // Shown instead of uploading when isMyServiceRunning reports this service as running.
            Utils.showMessage(context, "Sorry", "One upload is already running");
        }
        Log.d("Service", "Service Stopping!");
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by ProgressBarRequestBody while the main file is written out; the percentage goes
     * straight to NotifyProgress as the bar position out of 100.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        //set progress
        //percentage values coming in
        Log.d("progressbar progress: ", percentage + "");
        NotifyProgress(percentage);
    }

    @Override
    public void onError() {

    }

    @Override
    public void onFinish() {

    }

    public class UploadException extends Exception {
        public UploadException(String message) {
            super(message);
        }

        public UploadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Sends the video as form field "file" and its thumbnail as "image", each with a plain-text
     * file name part, plus the description and user id as text parts. Only the video body reports
     * progress, so the percentage shown covers the video and not the thumbnail. Returns null
     * without sending anything when any argument is undefined; otherwise returns whatever
     * handleResponse returns.
     */
    public ServerResponse uploadFile(String videoPath, String thumbPath, String description, String userId) throws IOException {
        ServerResponse uploadResponse = null;

        if (Utils.isDefined(videoPath) && Utils.isDefined(thumbPath) && Utils.isDefined(description) && Utils.isDefined(userId)) {
            File videoFile = new File(videoPath);
            File thumbImageFile = new File(thumbPath);
            ProgressBarRequestBody videoBody = new ProgressBarRequestBody(videoFile, this);
            MultipartBody.Part videomultipartbody = MultipartBody.Part.createFormData("file", videoFile.getName(), videoBody);
            RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), videoFile.getName());
            RequestBody thumbimageBody = RequestBody.create(MediaType.parse("image/*"), thumbImageFile);
            MultipartBody.Part thumbimagemultipartbody = MultipartBody.Part.createFormData("image", thumbImageFile.getName(), thumbimageBody);
            RequestBody thumbimagefilename = RequestBody.create(MediaType.parse("text/plain"), thumbImageFile.getName());
            RequestBody video_metadata = RequestBody
                    .create(
                            MediaType.parse("text/plain"), description);
            RequestBody user_id = RequestBody
                    .create(
                            MediaType.parse("text/plain"), userId);
            // The interface call only builds the Call; nothing is sent until handleResponse
            // enqueues a clone of it.
            YouTubeInterface youTubeInterface = YouTubeClient.getRetrofit().create(YouTubeInterface.class);
            Call<ServerResponse> call = youTubeInterface.uploadFile(videomultipartbody, filename, thumbimagemultipartbody, thumbimagefilename, video_metadata, user_id);
            uploadResponse = handleResponse("video", videoPath, call);
        } else {
            Log.e("data", videoPath + " " + thumbPath + " " + description + " " + userId);
        }
        return uploadResponse;
    }

    /**
     * Image counterpart of uploadFile. The image travels as form field "image" through a
     * progress-reporting body, with its name, description and user id as text parts; null is
     * returned when any argument is undefined.
     */
    public ServerResponse uploadImageFile(String imagePath, String description, String userId) throws IOException {
        ServerResponse uploadResponse = null;

        if (Utils.isDefined(imagePath) && Utils.isDefined(description) && Utils.isDefined(userId)) {
            File imageFile = new File(imagePath);
            ProgressBarRequestBody requestBody = new ProgressBarRequestBody(imageFile, this);
            MultipartBody.Part body = MultipartBody.Part.createFormData("image", imageFile.getName(), requestBody);
            RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), imageFile.getName());
            RequestBody image_metadata = RequestBody
                    .create(
                            MediaType.parse("text/plain"), description);
            RequestBody user_id = RequestBody
                    .create(
                            MediaType.parse("text/plain"), userId);
            YouTubeInterface youTubeInterface = YouTubeClient.getRetrofit().create(YouTubeInterface.class);
            Call<ServerResponse> call = youTubeInterface.uploadImageFile(body, filename, image_metadata, user_id);
            uploadResponse = handleResponse("image", imagePath, call);

        } else {
            Log.e("data", imagePath + " " + description + " " + userId);
        }
        return uploadResponse;
    }

    /**
     * Turns the asynchronous Retrofit call into a blocking one and returns the ServerResponse the
     * callbacks built. It returns null when call is null, or when the wait is interrupted before a
     * callback ran. type selects which database table is updated, and path is the key used to find
     * the row.
     */
    private ServerResponse handleResponse(final String type, final String path, Call<ServerResponse> call) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals yet must hand a result back to this method.
        final ServerResponse[] myResponse = new ServerResponse[1];
        myResponse[0] = null;
        // Count of one: whichever of onResponse or onFailure runs releases the wait below.
        final CountDownLatch answered = new CountDownLatch(1);
        if (call != null) {
            // A Retrofit Call can be executed only once. The clone is a fresh call; enqueue returns
            // at once, and the worker thread waits below until a callback has handled the answer.
            call.clone().enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    // Retrofit gives a null body for an unsuccessful HTTP status, which falls to
                    // the generic error branch below.
                    ServerResponse serverResponse = response.body();
                    if (serverResponse != null) {
                        myResponse[0] = new ServerResponse();
                        myResponse[0].setMessage(serverResponse.getMessage());
                        myResponse[0].setStatus(serverResponse.getStatus());
                        // Status 1 is treated as success: the server message is replaced with the
                        // local success text, and the row whose stored path equals path is marked
                        // uploaded. For example, a video at path P gets getVideoId(P) and then
                        // updateVideoUploaded on that id. Any other status keeps the server's
                        // message and reports failure.
                        if (serverResponse.getStatus() == 1) {
                            myResponse[0].setMessage(success_description);
                            DatabaseHandler db = new DatabaseHandler(context);
                            if (type.equalsIgnoreCase("video")) {
                                String id = db.getVideoId(path);
                                db.updateVideoUploaded(id);
                            } else if (type.equalsIgnoreCase("image")) {
                                String id = db.getImageId(path);
                                db.updateImageUploaded(id);
                            }
                            NotifyResponse(success_title, success_description, myResponse[0]);
                        } else {
                            NotifyResponse(failure_title, failure_description, myResponse[0]);
                        }
                    } else {
                        myResponse[0] = new ServerResponse();
                        myResponse[0].setStatus(0);
                        myResponse[0].setMessage("Some error occurred. Please try again later.");
                        NotifyResponse(failure_title, failure_description, myResponse[0]);
                        Log.v("Response", response.toString());
                    }
                    // Released only after the notification is posted, so the waiting thread
                    // returns a fully filled response.
                    answered.countDown();
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    myResponse[0] = new ServerResponse();
                    myResponse[0].setStatus(0);
                    myResponse[0].setMessage(failure_due_to_network_desc);
                    NotifyResponse(failure_title, failure_due_to_network_desc, myResponse[0]);
                    answered.countDown();
                }
            });
            try {
                // Blocks with no timeout until a callback counts down; this depends on the
                // callbacks being delivered on a thread other than this worker thread.
                answered.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; the method then
                // returns whatever the callbacks had set so far.
                Thread.currentThread().interrupt();
            }
        }

        if (myResponse[0] != null) {
            return myResponse[0];
        } else {
            return null;
        }
    }

    /**
     * Turns the notification into a dismissible result, with the progress bar removed and ongoing
     * cleared. A tap opens the recordings screen for video or the clicks screen for image,
     * carrying the status, the message and the title as extras; a null response is sent as status
     * 0 with a generic message. Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent
     * and replaces its extras each time, so the screen receives the latest result.
     */
    private void NotifyResponse(String title, String description, ServerResponse uploadresponse) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentTitle(title).setContentText(description).setAutoCancel(true)
                    .setOngoing(false).setProgress(0, 0, false);
            Intent notifyIntent = new Intent();
            if (uploadType.equalsIgnoreCase("video")) {
                notifyIntent = new Intent(this, MyRecordingsTab.class);
            } else if (uploadType.equalsIgnoreCase("image")) {
                notifyIntent = new Intent(this, MyClicksTab.class);
            }
            notifyIntent.putExtra("from_notification", true);
            if (uploadresponse != null) {
                notifyIntent.putExtra("status", uploadresponse.getStatus());
                notifyIntent.putExtra("message", uploadresponse.getMessage());
            } else {
                notifyIntent.putExtra("status", 0);
                notifyIntent.putExtra("message", "Some error occurred. Please try again later.");
            }
            notifyIntent.putExtra("title", title);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            // no progress notification exists yet when the upload fails before any progress
            if (notification != null) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            notificationManager.notify(NOTIFICATIONID, notificationBuilder.build());
        } else {
            // With no earlier builder, a plain result notification is posted with no tap action.
            buildNotification(title, description);
            notificationBuilder.setAutoCancel(true).setOngoing(false).setProgress(0, 0, false);
            notificationManager.notify(NOTIFICATIONID, notificationBuilder.build());
        }

    }

    /**
     * Updates the same notification in place: 42 gives "42% uploaded" with the bar at 42 of 100.
     * The notification is marked ongoing so it cannot be swiped away mid-upload. Does nothing
     * until buildNotification has run.
     */
    private void NotifyProgress(int percentage) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentText(percentage + "% uploaded").setProgress(100, percentage, false)
                    .setOngoing(true).setAutoCancel(false);
            // Kept in a field so NotifyResponse can change the flags of the last progress
            // notification.
            notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(NOTIFICATIONID, notification);
        }
    }

    /**
     * Replaces any earlier builder. The small icon is set here because the system does not accept
     * a notification posted without one.
     */
    private void buildNotification(String title, String description) {
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(description);
    }

    /**
     * Asks ActivityManager for the running services and compares each one's class name with the
     * name of serviceClass, storing the outcome in the static isServiceRunning and returning it.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                isServiceRunning = true;
            } else
                isServiceRunning = false;
        }
        return isServiceRunning;
    }
}

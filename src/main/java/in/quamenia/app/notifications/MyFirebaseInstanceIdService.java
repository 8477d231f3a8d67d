/*
 * Checks each refreshed Firebase instance ID token against the Instance ID info lookup and, when
 * the lookup accepts it, registers it with the app's backend. onTokenRefresh starts a thread that
 * launches the verifyFcm task, which posts to the lookup and keeps the reply body. Its
 * onPostExecute parses that body: an "error" key leads to re-reading the current token and
 * checking it again, and any other reply hands the token to updateFcmId. updateFcmId sends the
 * token through Retrofit and, on a status of 1 with a user id, saves both in the local database.
 * The db field is set in onTokenRefresh and read in the Retrofit callback, so that method must run
 * first.
 */
package in.quamenia.app.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.FcmResponse;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.Utils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    /**
     * Assigned by onTokenRefresh and read later by the Retrofit callback in updateFcmId; each
     * refresh replaces it with a new handler.
     */
    DatabaseHandler db;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.

        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("ContentValues", "Refreshed token received");
        // Created before any network work starts, so the callback that saves the user info finds
        // it already set.
        db = new DatabaseHandler(this);

        // With no connection, nothing is sent for this token.
        if (Utils.checkInternetConnection(MyFirebaseInstanceIdService.this))
            new Thread() {
                @Override
                public void run() {
                    // An undefined token, as Utils.isDefined judges it, starts no request.
                    if (Utils.isDefined(refreshedToken)) {
                        // The token goes into the path of the info lookup, and details are asked
                        // for in the query string.
                        new verifyFcm(refreshedToken, MyFirebaseInstanceIdService.this).execute("https://iid.googleapis.com/iid/info/" + refreshedToken + "?details=true");
                    }
                }
            }.start();
    }

    /**
     * fcmId holds the token under check and can be replaced in onPostExecute; Content holds the
     * raw reply body and stays null if the request fails or the entity has no stream.
     */
    private class verifyFcm extends AsyncTask<String, Void, Void> {

        private String Content;
        String fcmId;//registrationId
        private String errorText;
        private String Error = "";
        Context context;

        public verifyFcm(String fcmId, Context context) {
            this.fcmId = fcmId;
            this.context = context;
        }

        /**
         * Only urls[0] is used. Any exception is logged and leaves Content null, which makes
         * onPostExecute do nothing.
         */
        protected Void doInBackground(String... urls) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(urls[0]);
                // The server key goes in the Authorization header in the key= form.
                httppost.setHeader(
                        "Authorization",
                        "key=YOUR_FCM_SERVER_KEY");
                httppost.setHeader("Content-Type", "application/json");
                HttpResponse response = httpclient.execute(httppost);
                InputStream ips = response.getEntity().getContent();
                if (ips != null) {
                    // The whole body is read into one string, which onPostExecute parses as JSON.
                    Content = Utils.convertInputStreamToString(ips);
                }

            } catch (Exception e) {

                Log.d("InputStream", e.getLocalizedMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {

            // A defined Error shows a toast and skips parsing entirely.
            if (Utils.isDefined(Error)) {
                errorText = "Error : " + Error;
                Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
            } else {
                try {

                    // A missing or empty body ends the check here, with no retry and no backend
                    // update.
                    if (Utils.isDefined(Content)) {
                        JSONObject response = new JSONObject(Content);
                        // An error reply starts another check only for a token other than the
                        // refused one; the refused token itself is not checked again.
                        if (response.has("error")) {
                            // token not found, fetch the current token again and verify it if it has changed
                            String refused = fcmId;
                            // Overwrites fcmId so the retry thread below reads the new token. For
                            // example, if "A" was refused and the current token is "B", "B" is
                            // checked; if the current token is still "A", nothing more happens.
                            fcmId = FirebaseInstanceId.getInstance().getToken();

                            // A null current token passes the equals test but is stopped by the
                            // isDefined check inside the thread.
                            if (!refused.equals(fcmId) && Utils.checkInternetConnection(MyFirebaseInstanceIdService.this))
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (Utils.isDefined(fcmId)) {
                                            new verifyFcm(fcmId, MyFirebaseInstanceIdService.this).execute("https://iid.googleapis.com/iid/info/" + fcmId + "?details=true");
                                        }
                                    }
                                }.start();

                        } else {
                            // case when token is successfully found, update server with fresh token
                            if (Utils.checkInternetConnection(context))
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // The call is made from a plain thread, and the Retrofit
                                        // request itself is enqueued asynchronously.
                                        updateFcmId(fcmId);
                                    }
                                }.start();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e2) {

                }
            }
        }
    }

    /**
     * Sends the token as the second argument with null as the first. Only a body with status 1 and
     * a defined user id leads to a local write; every other reply is ignored, and a failure is
     * only logged.
     */
    private void updateFcmId(final String fcmId) {
        YouTubeInterface youTubeInterface = YouTubeClient.getRetrofit().create(YouTubeInterface.class);

        Call<FcmResponse> call = youTubeInterface.updateFcmId(null, String.valueOf(fcmId));

        call.enqueue(new Callback<FcmResponse>() {
            @Override
            public void onResponse(Call<FcmResponse> call, Response<FcmResponse> response) {
                // A missing response or body, as with an unsuccessful HTTP reply, is dropped
                // silently.
                if (response != null && response.body() != null) {

                    if (response.body().getStatus() == 1) {
                        String user_id = response.body().getUser_id();
                        if (Utils.isDefined(user_id)) {
                            UserInfoDTO userInfoDTO = new UserInfoDTO();
                            userInfoDTO.setFcmId(fcmId);
                            userInfoDTO.setUserId(user_id);

                            // Writes through the handler created by the latest onTokenRefresh.
                            db.insertOrUpdateUserInfo(userInfoDTO);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<FcmResponse> call, Throwable t) {
                Log.e("Eroor", t.getMessage());
            }
        });
    }
}

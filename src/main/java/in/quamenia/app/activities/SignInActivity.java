/*
 * Signs the user in with Google, then looks up or registers the account on a remote web service,
 * stores it in the local database and opens MainActivity. onStart tries a silent sign-in, and a
 * success, or the result of the interactive sign-in started from the button, reaches
 * handleSignInResult, which posts a "getUser" request through LongOperation. A status of 2 for
 * that lookup opens AlertDFragment to collect name and gender and post "addUser"; once that user
 * is stored, ImageDownloader fetches the account photo, saves it, and encodeImagetoString with
 * makeHTTPCall uploads it as Base64 before gotoMain. The field type records the step in progress
 * so onRetryClicked can replay it through callMethods after a lost connection, and the shared
 * progressDialog is shown when a step starts and dismissed on the paths that end it.
 */
package in.quamenia.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import in.quamenia.app.R;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.RetryInternetDialog;
import in.quamenia.app.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for three sources: connection failures of the auto-managed
 * GoogleApiClient, clicks on the sign-in button, and the retry button of RetryInternetDialog.
 */
public class SignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, RetryInternetDialog.OnDialogFragmentClickListener {

    private static final String TAG = "SignInActivity";
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult; any
     * int works as long as both places use the same constant.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;
    private Button signInButton;

    /**
     * progressDialog is the one reference reused by every network step; each step replaces it with
     * a new dialog, so a dismissal always acts on the most recently shown one.
     */
    private ProgressDialog mProgressDialog, progressDialog;
    private Context context;
    private DatabaseHandler db;
    /**
     * userId is the locally stored id (current user, else last user) and fcmId its messaging
     * token; every server request site checks that both are defined before starting, because both
     * are sent with each request.
     */
    private String userId, fcmId;
    /**
     * Id assigned by the server in an addUser reply; it names the profile picture and goes with
     * the upload, unlike userId, which is the id read from the local database.
     */
    private String user_id = null;
    private UserInfoDTO userdetails;
    /**
     * Index 0 is a placeholder label; the details dialog refuses to submit while it is the chosen
     * entry.
     */
    private String[] genderList = new String[]{"Select Gender", "Male", "Female"};
    private String profileUrl;
    private String profilePicName;
    private Bitmap profileBitmap;
    /**
     * type holds the pending step ("signIn", "getUser", "addUser" or "imageUpload") that
     * callMethods replays after a retry; selectedGender is copied from the dialog and sent only
     * with addUser.
     */
    private String type, selectedGender;
    private FragmentManager fragmentManager;
    private RetryInternetDialog retryInternetDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        context = this;

        db = new DatabaseHandler(getApplicationContext());
        fragmentManager = getSupportFragmentManager();
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        // Not cancelable, so the user can leave the retry dialog only through its button, which
        // replays the step in type.
        retryInternetDialog.setCancelable(false);

        // Button listeners
        signInButton = (Button) findViewById(R.id.sign_in_button);
        findViewById(R.id.sign_in_button).setOnClickListener(this);


        // A current local user supplies its stored token; without one, the last known user id is
        // used and no stored token is read, so fcmId comes from Firebase below.
        userId = db.getUserID();

        if (Utils.isDefined(userId)) {
            fcmId = db.getFCMID(userId);
        } else {
            userId = db.getLastUserID();
        }

        // Covers both a current user with no stored token and the fallback case; if Firebase has
        // no token yet either, fcmId stays undefined and no server request is started later.
        if (!Utils.isDefined(fcmId)) {
            fcmId = FirebaseInstanceId.getInstance().getToken();
        }

// Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

// Build a GoogleApiClient with access to the Google Sign-In API and the
// options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A done result means cached credentials were usable and the result is handled at once;
        // otherwise the callback below delivers it later.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // The asynchronous result is only awaited when both ids are known; otherwise nothing
            // happens until the user presses the sign-in button.
            if (Utils.isDefined(userId) && Utils.isDefined(fcmId)) {
                this.progressDialog = Utils.showProgressDialog(context);
                if (this.progressDialog != null) {
                    this.progressDialog.show();
                }

                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        // The waiting dialog is dismissed before handleSignInResult, which may
                        // show a fresh one for the server lookup.
                        Utils.dismissProgressDialog(SignInActivity.this.progressDialog);
                        handleSignInResult(googleSignInResult);
                    }
                });
            }
            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently.  Cross-device
            // single sign-on will occur in this branch.
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Turns the returned Intent into the same GoogleSignInResult shape the silent path
            // yields, so both share handleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On success copies the Google email, display name and account id (stored as access id) into a
     * new userdetails, then asks the server whether the user exists. A failed result does nothing,
     * leaving the sign-in button as the way forward.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, fetch the user's details.
            GoogleSignInAccount acct = result.getSignInAccount();
            userdetails = new UserInfoDTO();
            userdetails.setEmailId(acct.getEmail());
            userdetails.setDisplayName(acct.getDisplayName());
            userdetails.setAccessId(acct.getId());
            // Accounts without a photo leave profileUrl as it was, and addUser then skips the
            // picture steps and goes straight to MainActivity.
            if (acct.getPhotoUrl() != null) {
                profileUrl = acct.getPhotoUrl().toString();
                Log.e("Uri to url: ", profileUrl);
            }
            if (Utils.isDefined(userId) && Utils.isDefined(fcmId)) {
                if (Utils.checkInternetConnection(context)) {
                    this.progressDialog = Utils.showProgressDialog(context);
                    if (this.progressDialog != null) {
                        this.progressDialog.show();
                    }
                    // Set before the request so that, if the connection drops later, a retry
                    // through callMethods repeats this same lookup.
                    type = "getUser";
                    new LongOperation(type).execute("https://test.mediaportal.example/admin/cgi-bin/webservices/getUserDetails.php");
                } else {
                    Utils.dismissProgressDialog(progressDialog);
                    // Offline here the lookup is not sent; the retry dialog replays "getUser" via
                    // onRetryClicked.
                    retryInternetDialog.show(fragmentManager, "dialog");
                }
            }

        }
    }

    /**
     * Launches the interactive account chooser; its result comes back in onActivityResult under
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Only logs the failure; the button remains, and signIn can still be tried.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.sign_in_button) {
            // Recorded before the connectivity check so the retry dialog, if shown, repeats the
            // interactive sign-in.
            type = "signIn";
            if (Utils.checkInternetConnection(context)) {
                signIn();
            } else {
                retryInternetDialog.show(fragmentManager, "dialog");
            }
        }
    }

    @Override
    public void onRetryClicked(RetryInternetDialog dialog) {
        dialog.dismiss();
        callMethods(type);

    }

    /**
     * Passes the email under the "email" extra and finishes, so Back from MainActivity does not
     * return to this screen.
     */
    private void gotoMain(String email) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
        finish();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Shows the progress dialog before encoding, which then runs off the UI thread.
     */
    public void uploadImage() {
        this.progressDialog = Utils.showProgressDialog(context);
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
        // Convert image to String using Base64
        encodeImagetoString();
    }

    /**
     * Compresses profileBitmap to JPEG at quality 100 and Base64-encodes it in the background;
     * onPostExecute then runs on the UI thread and posts it with the picture name and server user
     * id. With no bitmap, encodedString stays unset and no upload is posted.
     */
    public void encodeImagetoString() {
        new AsyncTask<Void, Void, String>() {
            private String encodedString;

            @Override
            protected String doInBackground(Void... params) {
                if (profileBitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    encodedString = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                }
                // The returned string is ignored; the encoded image travels through the task's
                // encodedString field instead.
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                if (Utils.isDefined(encodedString)) {
                    RequestParams params = new RequestParams();
                    params.put("image", encodedString);
                    params.put("filename", profilePicName);
                    params.put("user_id", user_id);
                    triggerImageUpload(params);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Only delegates to makeHTTPCall with the prepared form fields.
     */
    public void triggerImageUpload(RequestParams params) {

        makeHTTPCall(params);
    }

    public void makeHTTPCall(RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://test.mediaportal.example/admin/cgi-bin/webservices/uploadProfilePic.php";
        // 600000 ms is a ten-minute connect timeout, allowing for slow links during a large Base64
        // upload.
        client.setConnectTimeout(600000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Utils.dismissProgressDialog(progressDialog);
                String result = new String(response);
                // status stays 0 when the body is not JSON or has no "status", so that case shows
                // the error toast and then also "Picture not saved"; only a body such as
                // {"status":1} leads to gotoMain.
                int status = 0;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    status = jsonObject.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Oops! There seems to be some problem. Please try again later.", Toast.LENGTH_SHORT).show();
                }

                if (status == 1) {
                    gotoMain(userdetails.getEmailId());
                } else {
                    Toast.makeText(context, "Picture not saved. Please try again.", Toast.LENGTH_SHORT).show();
                }


            }

            // When the response returned by REST has Http response code other than '200'
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // When Http response code is '404'
                Utils.dismissProgressDialog(progressDialog);
                // 404 and 500 get fixed messages; any other failure code, for example 403, is
                // shown as "HTTP Status code : 403".
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    Toast.makeText(context, "Requested resource not found", Toast.LENGTH_SHORT).show();
                }
                // When Http response code is '500'
                else if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    Toast.makeText(context, "Something went wrong at server end", Toast.LENGTH_SHORT).show();

                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(
                            context,
                            "HTTP Status code : "
                                    + statusCode, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Re-runs a step by name, compared ignoring case; an undefined type does nothing and an
     * unknown one matches no branch. Each branch re-checks its own preconditions before starting
     * work.
     */
    private void callMethods(String type) {
        if (Utils.isDefined(type)) {
            if (Utils.checkInternetConnection(context)) {

                if (type.equalsIgnoreCase("signIn")) {
                    signIn();
                } else if (type.equalsIgnoreCase("imageUpload")) {
                    this.progressDialog = Utils.showProgressDialog(context);
                    if (this.progressDialog != null) {
                        this.progressDialog.show();
                    }
                    // The image step is only re-downloaded when both the file name (set after a
                    // successful addUser) and the account photo URL are known.
                    if (Utils.isDefined(profilePicName) && Utils.isDefined(profileUrl)) {
                        new ImageDownloader(profilePicName).execute(profileUrl);
                    }
                } else if (type.equalsIgnoreCase("addUser")) {
                    if (Utils.isDefined(userId) && Utils.isDefined(fcmId)) {
                        this.progressDialog = Utils.showProgressDialog(context);
                        if (this.progressDialog != null) {
                            this.progressDialog.show();
                        }
                        new LongOperation(type).execute("https://test.mediaportal.example/admin/cgi-bin/webservices/addUser.php");
                    }
                } else if (type.equalsIgnoreCase("getUser")) {
                    if (Utils.isDefined(userId) && Utils.isDefined(fcmId)) {
                        this.progressDialog = Utils.showProgressDialog(context);
                        if (this.progressDialog != null) {
                            this.progressDialog.show();
                        }
                        new LongOperation(type).execute("https://test.mediaportal.example/admin/cgi-bin/webservices/getUserDetails.php");
                    }
                }
            } else {
                retryInternetDialog.show(fragmentManager, "dialog");
            }
        }
    }

    /*
     * Download images using AsyncTask
     */
    private class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

        /**
         * Local file name under which the picture is saved and recorded, e.g. "42.jpg" for server
         * user id 42.
         */
        private String fileName;

        public ImageDownloader(String fileName) {
            this.fileName = fileName;
        }

        /* This is a background thread and cannot access any of the UI */
        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the account photo URL passed to execute.
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread just before doInBackground and only logs.
            Log.i("Async-Example", "onPreExecute Called");
        }

        /* Saves the downloaded picture and starts its upload */
        @Override
        protected void onPostExecute(Bitmap result) {
            Log.i("Async-Example", "onPostExecute Called");
            if (result != null) {
                Utils.saveBitmap(context, result, fileName, "user_profile");

                long resultDb = db.updateDpName(user_id, fileName);
                if (resultDb != -1) {
                    profileBitmap = result;
                    uploadImage();
                }

            } else {

                Utils.dismissProgressDialog(progressDialog);

            }
        }


        /**
         * Performs a blocking GET on the background thread; any status other than 200 yields null,
         * as does a response without an entity or a stream that BitmapFactory cannot decode.
         */
        private Bitmap downloadBitmap(String url) {
            // Initialize the default HTTP client object
            final DefaultHttpClient client = new DefaultHttpClient();

            //forming a HttpGet request
            final HttpGet getRequest = new HttpGet(url);
            try {

                HttpResponse response = client.execute(getRequest);

                // Check the status code
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    Log.w("ImageDownloader", "Error " + statusCode +
                            " while retrieving bitmap from " + url);
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        // getting contents from the stream
                        inputStream = entity.getContent();

                        // decoding stream data back into image Bitmap that android understands
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        // The finally block closes the stream and consumes the entity even after a
                        // successful decode, releasing the connection before the bitmap is
                        // returned.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (Exception e) {
                // Aborting releases the request's connection; the method then falls through to
                // return null, so onPostExecute takes its failure branch.
                getRequest.abort();
                Utils.dismissProgressDialog(progressDialog);
                Log.e("ImageDownloader", "Something went wrong while" +
                        " retrieving bitmap from " + url + e.toString());
            }

            return null;
        }


    }

    /**
     * Static, with the title, email and name in its arguments, so the framework can recreate it
     * after a rotation; it acts on the activity it is attached to.
     */
    public static class AlertDFragment extends DialogFragment {
        String title;
        UserInfoDTO userdetails;
        Context context;
        View popupView;
        /**
         * Last gender picked in the spinner; it stays null until the spinner reports a selection.
         */
        String mygender;

        public AlertDFragment() {
        }

        /**
         * Only the title, email and name are kept, as arguments; onCreateDialog takes everything
         * else from the activity the fragment is attached to.
         */
        public AlertDFragment(Context context, String title, UserInfoDTO userdetails) {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("email", userdetails.getEmailId());
            args.putString("name", userdetails.getDisplayName());
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast requires the fragment to be shown from SignInActivity; its fields are read
            // and written directly on that activity.
            final SignInActivity activity = getOuterActivity();
            context = activity;
            title = getArguments().getString("title");
            LayoutInflater inflater = LayoutInflater.from(context);
            popupView = inflater.inflate(R.layout.custom_registration, null, false);
            final EditText editText = (EditText) popupView.findViewById(R.id.name);
            TextView textView = (TextView) popupView.findViewById(R.id.email);
            Spinner gender = (Spinner) popupView.findViewById(R.id.gender);
            Button btnDialog = (Button) popupView.findViewById(R.id.btnOk);
            Button btnDismissDialog = (Button) popupView.findViewById(R.id.btnCancel);

            textView.setText(getArguments().getString("email"));
            editText.setText(getArguments().getString("name"));
            // Uses the activity's genderList so spinner positions map directly to indexes of that
            // array in onItemSelected.
            ArrayAdapter aa = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, activity.genderList);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gender.setAdapter(aa);
            gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    mygender = activity.genderList[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            btnDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = editText.getText().toString();
                    // Submits only with a non-empty name and a real gender; choosing nothing, or
                    // the placeholder at index 0, shows the snackbar instead.
                    if (Utils.isDefined(name) && Utils.isDefined(mygender) && !mygender.equalsIgnoreCase(activity.genderList[0])) {
                        dismiss();
                        // Edits the activity's own userdetails in place, so LongOperation reads
                        // the new name from it; gender is sent from selectedGender.
                        userdetails = activity.userdetails;
                        userdetails.setDisplayName(name);
                        userdetails.setGender(mygender);

                        Log.e("User updated data : ", "" + userdetails);

                        // type is set to "addUser" before the connectivity check so a retry
                        // re-posts the registration.
                        activity.type = "addUser";
                        activity.selectedGender = mygender;
                        // Without both ids nothing is sent and the dialog is already dismissed.
                        if (Utils.isDefined(activity.userId) && Utils.isDefined(activity.fcmId)) {
                            if (Utils.checkInternetConnection(context)) {
                                activity.progressDialog = Utils.showProgressDialog(context);
                                if (activity.progressDialog != null) {
                                    activity.progressDialog.show();
                                }
                                userdetails.setFcmId(activity.fcmId);
                                activity.new LongOperation(activity.type).execute("https://test.mediaportal.example/admin/cgi-bin/webservices/addUser.php");
                            } else {
                                Utils.dismissProgressDialog(activity.progressDialog);
                                activity.retryInternetDialog.show(activity.fragmentManager, "dialog");
                            }
                        }

                    } else {
                        Snackbar.make(activity.findViewById(R.id.main_layout), "Please select gender", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
            });

            btnDismissDialog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Built on the activity and made non-cancelable, so it closes only through its OK or
            // Cancel buttons.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setView(popupView)
                    .setCancelable(false)
                    .create();
        }

        private SignInActivity getOuterActivity() {
            return (SignInActivity) getActivity();
        }
    }

    /**
     * POSTs form-encoded email_id, user_id and fcm_id to the URL given to execute, adding name,
     * access_id and gender for addUser; the body is kept in Content and onPostExecute acts on it
     * by the task's own type.
     */
    private class LongOperation extends AsyncTask<String, Void, Void> {

        private String Error = "";
        private String Content;
        /**
         * The task's own copy of the step name, so a later change to the activity's type does not
         * alter how this reply is read.
         */
        private String type;
        private String errorText;

        public LongOperation(String type) {
            this.type = type;
        }


        @Override
        protected Void doInBackground(String... params) {

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(params[0]);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("email_id", userdetails.getEmailId()));
                nameValuePairs.add(new BasicNameValuePair("user_id", userId));
                nameValuePairs.add(new BasicNameValuePair("fcm_id", fcmId));
                if (type.equalsIgnoreCase("addUser")) {

                    nameValuePairs.add(new BasicNameValuePair("name", userdetails.getDisplayName()));
                    nameValuePairs.add(new BasicNameValuePair("access_id", userdetails.getAccessId()));
                    nameValuePairs.add(new BasicNameValuePair("gender", selectedGender));
                }
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                InputStream is = httpEntity.getContent();


                if (is != null) {
                    // Content is only set when the body stream exists; it remains null otherwise.
                    Content = Utils.convertInputStreamToString(is);
                }

            } catch (Exception e) {
                // Exceptions are only logged; Content then stays null and onPostExecute shows the
                // generic "Some error" toast.
                Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (Utils.isDefined(Error)) {
                errorText = "Error : " + Error;
                Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
            } else {
                int status = 0;
                try {
                    if (Utils.isDefined(Content)) {
                        JSONObject jsonObject = new JSONObject(Content);
                        status = (Integer) jsonObject.get("status");

                        // Status 1 is the only success value; any other status is handled in the
                        // else branch by request type.
                        if (status == 1) {
                            if (type.equalsIgnoreCase("addUser")) {
                                // The server assigns the user id; when it differs from the local
                                // userId, that old local profile is deactivated before the new
                                // user is stored.
                                user_id = jsonObject.getString("user_id");
                                Log.e("id", user_id);
                                userdetails.setUserId(user_id);
                                if (Utils.isDefined(fcmId)) {
                                    userdetails.setFcmId(fcmId);
                                }
                                if (!userdetails.getUserId().equalsIgnoreCase(userId)) {
                                    db.deactivateUserProfile(userId);
                                }

                                long result = db.insertOrUpdateUserInfo(userdetails);
                                // The picture file name is derived from the server id, e.g. "42"
                                // gives "42.jpg".
                                profilePicName = user_id + ".jpg";
                                if (result != -1) {
                                    // With a photo URL, type becomes "imageUpload" so a retry
                                    // re-downloads the picture; without one, registration ends
                                    // here and MainActivity opens.
                                    if (Utils.isDefined(profileUrl)) {
                                        type = "imageUpload";
                                        if (Utils.checkInternetConnection(context) && Utils.isDefined(profilePicName)) {
                                            new ImageDownloader(profilePicName).execute(profileUrl);
                                        } else {
                                            Utils.dismissProgressDialog(progressDialog);
                                            retryInternetDialog.show(fragmentManager, "dialog");
                                        }
                                    } else {
                                        Utils.dismissProgressDialog(progressDialog);
                                        gotoMain(userdetails.getEmailId());
                                    }
                                } else {
                                    Utils.dismissProgressDialog(progressDialog);
                                    Toast.makeText(context, "Error in inserting Database", Toast.LENGTH_SHORT).show();
                                }

                            } else if (type.equalsIgnoreCase("getUser")) {

                                // Rebuilds userdetails from the "user" object; a picture name is
                                // turned into a server path, e.g. user 42 with "a.jpg" gives
                                // "media/users/42/profile_pic/a.jpg".
                                JSONObject userObj = jsonObject.getJSONObject("user");
                                userdetails = new UserInfoDTO();
                                userdetails.setUserId(userObj.getString("user_id"));
                                userdetails.setEmailId(userObj.getString("email_id"));
                                userdetails.setDisplayName(userObj.getString("name"));
                                userdetails.setAccessId(userObj.getString("access_id"));
                                userdetails.setGender(userObj.getString("gender"));
                                userdetails.setFcmId(userObj.getString("fcm_id"));
                                if (Utils.isDefined(userObj.getString("profile_pic_name"))) {
                                    userdetails.setProfilePicName("media/users/" + userdetails.getUserId() + "/profile_pic/" + userObj.getString("profile_pic_name"));
                                }
                                // Same rule as for addUser: a different server id deactivates the
                                // previous local profile before storing.
                                if (!userdetails.getUserId().equalsIgnoreCase(userId)) {
                                    db.deactivateUserProfile(userId);
                                }
                                long result = db.insertOrUpdateUserInfo(userdetails);
                                // MainActivity opens only after a successful database write; a
                                // failed write leaves the user on this screen.
                                if (result != -1) {
                                    gotoMain(userdetails.getEmailId());
                                }

                            }

                        } else {
                            Utils.dismissProgressDialog(progressDialog);
                            if (type.equalsIgnoreCase("getUser")) {
                                // Status 2 on a lookup opens the details dialog; the tag check
                                // keeps a second result, for example from another onStart, from
                                // stacking a duplicate dialog. The platform fragment manager is
                                // used because AlertDFragment extends android.app.DialogFragment.
                                if (status == 2 && getFragmentManager().findFragmentByTag("Alert Dialog Fragment") == null) {
                                    AlertDFragment detailsDialog = new AlertDFragment(context, "Your Details", userdetails);
                                    detailsDialog.show(getFragmentManager(), "Alert Dialog Fragment");
                                    detailsDialog.setCancelable(false);
                                }

                            } else if (type.equalsIgnoreCase("addUser")) {
                                // For a failed registration the server's "message" field is shown
                                // as it is.
                                Toast.makeText(context, jsonObject.get("message").toString(), Toast.LENGTH_LONG).show();
                            }

                        }

                    } else {
                        Utils.dismissProgressDialog(progressDialog);
                        Toast.makeText(context, "Some error has occured. Please try again later!", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // A malformed reply only ends the wait; no message is shown for it.
                    e.printStackTrace();
                    Utils.dismissProgressDialog(progressDialog);
                } catch (Exception e) {
                    Utils.dismissProgressDialog(progressDialog);
                    Toast.makeText(context, errorText + " - " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                }
            }
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

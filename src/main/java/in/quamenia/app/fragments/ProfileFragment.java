/*
 * Shows the stored user's profile and switches the screen between a signed-in and a signed-out
 * state, with links to the user's recordings, photos, a channel page and a share invite. When the
 * view is created it also makes sure an FCM token is registered. If the database holds no token
 * for the stored user, the current token is checked with the instance ID service in verifyFcm. A
 * token that passes goes to updateFcmId, which posts it to the app server and saves it locally.
 * Sign-out uses a GoogleApiClient built here and auto-managed by the host activity, then
 * deactivates the local profile.
 */
package in.quamenia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import in.quamenia.app.R;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.MyClicksTab;
import in.quamenia.app.activities.MyRecordingsTab;
import in.quamenia.app.activities.SignInActivity;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.FcmResponse;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;

import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "ProfileFragment";
    private TextView login;
    private DatabaseHandler db;
    private GoogleApiClient mGoogleApiClient;
    private FragmentActivity activity;
    private Context context;
    private RelativeLayout relativeLayout;
    private TextView myvideo;
    private UserInfoDTO profileInfo;
    private TextView myimage;
    private TextView subscribe,invite;
    private TextView name;
    private TextView email;
    /**
     * Shared with verifyFcm and the Retrofit callback; verifyFcm overwrites fcmId when the
     * instance ID service refuses a token.
     */
    String fcmId,userId;
    private ImageView profile;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both fields hold the same host object. Later code casts it to MainActivity, so the
        // fragment only works inside that activity.
        context = getActivity();
        activity = getActivity();
        activity.setTitle("My Profile");
        db = new DatabaseHandler(context);
        name = (TextView) view.findViewById(R.id.profile_name);
        email = (TextView) view.findViewById(R.id.profile_email);
        myvideo = (TextView) view.findViewById(R.id.myvideo);
        myimage = (TextView) view.findViewById(R.id.myimage);
        subscribe= (TextView) view.findViewById(R.id.subscribe);
        invite=(TextView) view.findViewById(R.id.invite);
        login = (TextView) view.findViewById(R.id.login);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.logindetail);
        profile = (ImageView) view.findViewById(R.id.profile_image);
        // With no stored user, userId is undefined and fcmId stays null, so the token check below
        // always runs.
        userId=db.getUserID();
        if(Utils.isDefined(userId))
        {
            fcmId=db.getFCMID(userId);
        }

        Log.d(TAG,"fcmId:"+FirebaseInstanceId.getInstance().getToken());

        // A token already stored for this user skips the network check. Otherwise the live token
        // is read, and it is verified only if it is defined and the device is online.
        if(!Utils.isDefined(fcmId))
        {
            fcmId= FirebaseInstanceId.getInstance().getToken();
            if(Utils.isDefined(fcmId))
            {
                if(Utils.checkInternetConnection(context))
                    new verifyFcm().execute("https://iid.googleapis.com/iid/info/" + fcmId + "?details=true");
            }
        }
        profileInfo = db.getUserDetails();
        // The signed-in state needs a stored profile with an email and an active flag equal to "Y"
        // in any case. Anything else shows the sign-in state and hides the details and the
        // recordings and photos links.
        if (profileInfo != null && Utils.isDefined(profileInfo.getEmailId()) && profileInfo.getIsActive().equalsIgnoreCase("Y")) {
            login.setText("Sign out");
            relativeLayout.setVisibility(View.VISIBLE);
            email.setText(profileInfo.getEmailId());
            name.setText(profileInfo.getDisplayName());
            if (Utils.isDefined(profileInfo.getProfilePicName())) {
                // A cached local file wins over a network load. Otherwise the stored name is the
                // picture's path on the server.
                if (Utils.isFileExists(context, profileInfo.getProfilePicName(), "user_profile")) {
                    profile.setImageBitmap(Utils.decodeSampledBitmapFromFile(profileInfo.getProfilePicName(), getActivity(), "user_profile"));
                } else if (!Utils.isFileExists(context, profileInfo.getProfilePicName(), "user_profile")) {
                    Log.e("serverPic", profileInfo.getProfilePicName());
                    Picasso.with(context).load(VideoConstants.SERVER_URL + profileInfo.getProfilePicName()).into(profile);

                }
            } else {
                // With no picture name stored, the bundled account drawable is shown.
                profile.setImageDrawable(getResources().getDrawable(R.drawable.account));
            }
            myimage.setVisibility(View.VISIBLE);
            myvideo.setVisibility(View.VISIBLE);
        } else {
            login.setText("Sign in");
            relativeLayout.setVisibility(View.GONE);

            myimage.setVisibility(View.GONE);
            myvideo.setVisibility(View.GONE);
        }

        // A new client is built each time the view is created and bound to the host activity
        // through enableAutoManage. onDestroy releases that binding.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .enableAutoManage(activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own label carries the state. It is set by the profile check above
                // and reset to "Sign in" by signOut, so any other label text does nothing on
                // click.
                if (login.getText().toString().equalsIgnoreCase("Sign in")) {
                    Intent i = new Intent(context, SignInActivity.class);
                    startActivity(i);
                } else if (login.getText().toString().equalsIgnoreCase("Sign out")) {
                    signOut();
                }
            }
        });
        myvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, MyRecordingsTab.class);
                startActivity(i);
            }
        });


        myimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, MyClicksTab.class);
                startActivity(i);
            }
        });

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the channel page with ACTION_VIEW, so whichever installed app handles the
                // link receives it.
                intent.setData(Uri.parse("https://www.youtube.com/user/vnmnewsmedia")); startActivity(intent);
            }
        });
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invite is a plain-text ACTION_SEND intent started directly, without a
                // chooser.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String extraText = "\nCheckout the VNM TV's android app to get all the latest news of vadodara on the go.\nDownload the VNM TV app now.\n\nGet it from Play Store @ https://play.google.com/store/apps/details?id=in.quamenia.app\n";
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are only logged; nothing in the UI changes.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * The local cleanup runs inside the sign-out result callback whatever Status comes back. It
     * deactivates the stored profile, deletes the cached picture and resets the views to the
     * signed-out state.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (profileInfo != null && profileInfo.getIsActive().equalsIgnoreCase("Y")) {
                            long row =db.deactivateUserProfile(profileInfo.getUserId());
                            if (Utils.isDefined(profileInfo.getProfilePicName()))
                                Utils.deleteProfilePic(context, profileInfo.getProfilePicName());
                            login.setText("Sign in");
                            relativeLayout.setVisibility(View.GONE);
                            myimage.setVisibility(View.GONE);
                            myvideo.setVisibility(View.GONE);
                            // deactivateUserProfile's result counts as a success only when it is
                            // neither 0 nor -1. Only then is the host activity's cached userInfo
                            // cleared; the views are reset in either case.
                            if (row != 0 && row != -1)
                            {

                                    ((MainActivity) context).userInfo = null;

                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Auto-management is stopped before disconnecting, so the host activity stops driving this
        // client's connection.
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The root view takes focus on each resume so that it receives key events. On release of
        // the back key it restores the title, selects item 0 in the bottom navigation and replaces
        // sub_content_frame with a new VideosFragment. It returns true so the activity does not
        // also handle the key. Key-down events and other keys return false and pass on.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().setTitle("VNM TV News");
                    ((MainActivity) getActivity()).spaceNavigationView.changeCurrentItem(0);
                    Fragment fr = new VideosFragment();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.sub_content_frame, fr);
                    fragmentTransaction.commit();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends the token to the app server with an asynchronous Retrofit call. Only a response body
     * with status 1 changes local data. If the fragment's userId field is defined, the token is
     * saved against the userId argument. Otherwise the user_id returned by the server, when
     * defined, is stored in a new user record holding only that id and the token, through
     * insertOrUpdateUserInfo.
     */
    private void updateFcmId(final String fcmId, final String userId) {
        YouTubeInterface request = YouTubeClient.getRetrofit().create(YouTubeInterface.class);
        Call<FcmResponse> call = request.updateFcmId(userId, String.valueOf(fcmId));
        call.enqueue(new Callback<FcmResponse>() {
            @Override
            public void onResponse(Call<FcmResponse> call, Response<FcmResponse> response) {
                if (response != null && response.body() != null && response.body().getStatus() == 1) {
                    if(Utils.isDefined(ProfileFragment.this.userId)) {
                        db.updateFCMId(userId, fcmId);
                    } else {
                        final String userIdTemp = response.body().getUser_id();
                        if(Utils.isDefined(userIdTemp)) {
                            UserInfoDTO user = new UserInfoDTO();
                            user.setFcmId(fcmId);
                            user.setUserId(userIdTemp);
                            db.insertOrUpdateUserInfo(user);
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<FcmResponse> call, Throwable t) {
                // A failed call is only logged, so the token stays unsaved and is checked again
                // the next time the view is created.
                Log.e("Eroor", String.valueOf(t.getMessage()));
            }
        });
    }

    // Checks the FCM token with the instance ID service; a valid token is sent to the server,
    // an invalid one is fetched again and re-checked only if it has changed.
    private class verifyFcm extends AsyncTask<String, Void, Void> {


        /**
         * Holds the raw response body. It stays null when the request throws or returns no stream,
         * and onPostExecute then does nothing.
         */
        private String Content;
        private String Error = "";

        private String errorText;

    @Override
    protected Void doInBackground(String... params) {

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            httppost.setHeader("Authorization", "key=YOUR_FCM_SERVER_KEY");
            httppost.setHeader("Content-Type", "application/json");
            InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();

            if (inputStream != null) {
                // The whole body is read into a string here on the background thread, so
                // onPostExecute only parses text.
                Content = Utils.convertInputStreamToString(inputStream);

            }
        } catch (Exception e) {

            Log.d("InputStream", e.getLocalizedMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (Utils.isDefined(Error)) {
            errorText = "Error : " + Error;
            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
        } else {
            try {
                if (Utils.isDefined(Content)) {

                    JSONObject jObject = new JSONObject(Content);
                    // An "error" key means the service does not recognise the token. A fresh token
                    // is read and checked again only if it differs from the refused one; the same
                    // token again ends the check here, as an undefined one does.
                    if (jObject.has("error")) {
                        final String refusedId = fcmId;
                        fcmId = FirebaseInstanceId.getInstance().getToken();
                        if (Utils.checkInternetConnection(context)) {
                            new Thread() {
                                @Override
                                public void run() {
                                    if (Utils.isDefined(fcmId) && !fcmId.equals(refusedId)) {
                                        new verifyFcm().execute("https://iid.googleapis.com/iid/info/" + fcmId + "?details=true");
                                    }
                                }
                            }.start();
                        }
                    }  else {

                        // Any response without an "error" key counts as a valid token. If the
                        // device is online it goes to updateFcmId together with the fragment's
                        // userId, which may be undefined; that case makes updateFcmId take the
                        // server-returned user id path.
                        if (Utils.isDefined(fcmId))
                        {
                            if (Utils.checkInternetConnection(context)) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        updateFcmId(fcmId, ProfileFragment.this.userId);
                                    }
                                }.start();
                            }
                        }
                    }


                }
            } catch (JSONException e) {
                // Malformed JSON is printed as a stack trace. Other exceptions are caught and
                // ignored, so no token is sent in either case.
                e.printStackTrace();
            } catch (Exception ex) {

            }

        }
    }
}
}

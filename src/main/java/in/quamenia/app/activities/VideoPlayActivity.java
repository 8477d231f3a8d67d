/*
 * Plays one video whose id comes from the launching intent, then lists its first comments below
 * the player. onCreate marks any linked notification as read and starts GetData, which fetches the
 * video details. On success, GetData either starts the embedded player or shows a tappable image
 * that offers the app or a browser, fills in the counts and title, and then chains into
 * GetComments. GetComments fills a RecyclerView through MyAdapter. The `type` field records which
 * request was started last, so Retry in the connectivity dialog repeats only that request. The
 * player listener reads `video`, so it relies on GetData having stored the response first.
 */
package in.quamenia.app.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.squareup.picasso.Picasso;

import in.quamenia.app.R;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.models.CommentItem;
import in.quamenia.app.dto.models.Comments;
import in.quamenia.app.dto.models.Video;
import in.quamenia.app.dto.models.VideoItem;
import in.quamenia.app.utils.RetryDialog;
import in.quamenia.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The embedded YouTubePlayerView has to live in a YouTubeBaseActivity. RetryDialog calls back into
 * onRetryClicked when the user taps Retry.
 */
public class VideoPlayActivity extends YouTubeBaseActivity
        implements RetryDialog.OnDialogFragmentClickListener
{
    /**
     * Request code given to the player's recovery dialog and checked in onActivityResult, so that
     * only a return from that dialog re-runs player initialization.
     */
    private static final int RECOVERY_REQUEST = 1;
    private YouTubePlayerView youTubeView;
    private Activity activity;
    private ImageView nonPlayView;
    private Context context;
    private TextView like, dislike, favourite, videoTitle, viewCount, comments;
    private String videoId;
    /**
     * Null until GetData gets a response with a body. The player listener and both click listeners
     * read its first item.
     */
    private Video video;
    private YouTubeInterface apiService;
    private Retrofit retrofit;
    private DatabaseHandler db;
    /**
     * Replaced by the server's list in GetComments. The adapter keeps a reference to that same
     * list.
     */
    private List<CommentItem> feedItems = new ArrayList<>();
    private RecyclerView commentRV;
    private MyAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressDialog progressDialog;
    private boolean dataloaded = false;
    /**
     * Null before any request starts, "video" once GetData is started, and "comments" once
     * GetComments is started. onRetryClicked uses it to choose what to fetch again.
     */
    private String type = null;
    private RetryDialog retryInternetDialog;
    private FragmentManager fragmentManager;
    private Button addComment;
    /**
     * Optional intent extras. Either one may stay null. isLive is only read when a comments
     * response is null.
     */
    private String isLive;
    private String notId;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);
        context = VideoPlayActivity.this;
        activity = VideoPlayActivity.this;
        db = new DatabaseHandler(context);
        youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        nonPlayView = (ImageView) findViewById(R.id.non_youtube_view);
        like = (TextView) findViewById(R.id.like);
        dislike = (TextView) findViewById(R.id.dislike);
        favourite = (TextView) findViewById(R.id.favourite);
        viewCount = (TextView) findViewById(R.id.viewCount);
        videoTitle = (TextView) findViewById(R.id.videoTitle);
        comments = (TextView) findViewById(R.id.comments);
        commentRV = (RecyclerView) findViewById(R.id.commentRV);
        // Fixed size lets the RecyclerView skip re-measuring itself when the comment list changes.
        commentRV.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        commentRV.setLayoutManager(mLayoutManager);
        fragmentManager = getFragmentManager();
        addComment = (Button) findViewById(R.id.addComments);
        Intent intent = getIntent();
        // videoId may still be null after this. getInitialParams then returns an empty map, and
        // the request goes out with no id.
        if (intent != null){
            videoId = intent.getStringExtra("videoId");
            if (intent.hasExtra("isLive")){
                isLive = intent.getStringExtra("isLive");
            }
            if (intent.hasExtra("notifId")){
                notId = intent.getStringExtra("notifId");
            }
        }
        // notId must be a numeric string here. The value -1 means there is no stored notification
        // to mark as read.
        if (Utils.isDefined(notId)){
            if (Integer.parseInt(notId)!=-1){
                db.changeNotificationReadStatus(notId,"Y");
            }
        }
        // The Retrofit service must exist before any fetch, because GetData and GetComments both
        // go through apiService.
        retrofit = YouTubeClient.getClient();
        apiService =
                retrofit.create(YouTubeInterface.class);
        // The dialog cannot be cancelled, so the user has to tap Retry. With type still null, that
        // Retry starts GetData.
        retryInternetDialog = RetryDialog.newInstance(this);
        retryInternetDialog.setCancelable(false);
        if (Utils.checkInternetConnection(context)){
            // getInitialParams always returns a map, even an empty one, so this check passes
            // whenever the device is online.
            if (getInitialParams("video") != null) {
                GetData(getInitialParams("video"));
                // type is set after enqueue, but Retrofit delivers callbacks on the main thread,
                // so it already reads "video" by the time either callback runs.
                type = "video";
            }
        }else {
            retryInternetDialog.show(fragmentManager,"dialog");
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // The user has come back from the recoverable-error dialog opened in
        // onInitializationFailure, so the same view is initialized again with a fresh listener.
        if (requestCode == RECOVERY_REQUEST){
            getYouTubePlayerProvider().initialize(getResources().getString(R.string.Youtube_Api_Key)
                    ,Intializer());
        }
    }

    /**
     * Returns the same view as youTubeView, seen as a player provider.
     */
    private YouTubePlayer.Provider getYouTubePlayerProvider(){
        return (YouTubePlayerView)findViewById(R.id.youtube_view);
    }

    /**
     * Shows a progress dialog, then fetches the video asynchronously. Both callbacks dismiss the
     * dialog before doing anything else.
     */
    private void GetData(Map<String,String> options){
        Call<Video> call = apiService.getVideo(options);
        progressDialog = Utils.showProgressDialog(context);
        if (progressDialog != null){
            progressDialog.show();
        }
        call.enqueue(new Callback<Video>() {
            @Override
            public void onResponse(Call<Video> call, Response<Video> response) {
                Utils.dismissProgressDialog(progressDialog);
                // A missing body, including a non-success HTTP status, is sent into onFailure with
                // an HttpException built from the response, so it gets the same retry dialog.
                if (response != null && response.body()!=null){
                    video = response.body();
                    dataloaded  = true;
                    if (dataloaded){
                        // If the YouTube app is installed but disabled, the settings prompt
                        // appears, yet player initialization still goes ahead behind it.
                        if (Utils.isYoutubeInstalled(context)){
                            if (!Utils.isEnabled(activity)){
                                GoTOSettings(context);
                            }
                            // Initialization finishes asynchronously. By then `video` was already
                            // set above, which lets the listener cue the first item's id.
                            youTubeView.initialize(getResources().getString(R.string.Youtube_Api_Key),
                                    Intializer());
                            nonPlayView.setVisibility(View.GONE);
                            youTubeView.setVisibility(View.VISIBLE);
                        }else {
                            nonPlayView.setVisibility(View.VISIBLE);
                            youTubeView.setVisibility(View.GONE);
                            nonPlayView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // An id that matches no video gives no item to open, as the
                                    // player path tells.
                                    if (video.getItems() == null || video.getItems().isEmpty()) {
                                        Toast.makeText(context,"Sorry, Unable to play video",Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    twoButtonDialog(context,"https://www.youtube.com/watch?v=" + video.getItems().get(0).getId());
                                }
                            });
                        }
                        // Every count is shown with a leading space, or its view is hidden when
                        // undefined. For example, a like count of "120" is shown as " 120", and a
                        // missing view count hides viewCount.
                        if (video != null && video.getItems() != null && video.getItems().size()>0){
                            if (Utils.isDefined(video.getItems().get(0).getStatistics().getLikeCount())){
                                like.setText(" " + video.getItems().get(0).getStatistics().getLikeCount());
                            }else {
                                like.setVisibility(View.GONE);
                            }
                            if (Utils.isDefined(video.getItems().get(0).getStatistics().getDislikeCount())){
                                dislike.setText(" " + video.getItems().get(0).getStatistics().getDislikeCount());
                            }else {
                                dislike.setVisibility(View.GONE);
                            }
                            if (Utils.isDefined(video.getItems().get(0).getStatistics().getFavouriteCount())){
                                favourite.setText(" " + video.getItems().get(0).getStatistics().getFavouriteCount());
                            }else {
                                favourite.setVisibility(View.GONE);
                            }
                            if (Utils.isDefined(video.getItems().get(0).getStatistics().getViewCount())){
                                viewCount.setText("Views: " + video.getItems().get(0).getStatistics().getViewCount());
                            }else {
                                viewCount.setVisibility(View.GONE);
                            }
                            if (Utils.isDefined(video.getItems().get(0).getSnippet().getTitle())){
                                videoTitle.setText(video.getItems().get(0).getSnippet().getTitle());
                            }else {
                                videoTitle.setVisibility(View.GONE);
                            }
                            // The add-comment button opens the video's watch page with ACTION_VIEW
                            // and leaves commenting to whatever app handles that link.
                            addComment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://www.youtube.com/watch?v="+video.getItems().get(0).getId()));
                                    startActivity(intent);
                                }
                            });
                        }
                        // Comments are fetched only after the video details arrive. Setting type
                        // to "comments" means a later Retry re-fetches only the comments, not the
                        // video.
                        if (Utils.checkInternetConnection(context)){
                            if (getInitialParams("comments") != null){
                                GetComments(getInitialParams("comments"));
                                type = "comments";
                            }
                        }else {
                            retryInternetDialog.show(fragmentManager,"dialog");
                        }
                    }
                }else {
                    onFailure(call, new HttpException(response));
                }
            }
            @Override
            public void onFailure(Call<Video> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                // type is still "video", so Retry asks for the video again.
                if (!isFinishing()) retryInternetDialog.showForFailure(fragmentManager);
                Log.e("Eroor",String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Starts no progress dialog of its own. It dismisses the one GetData opened, which is harmless
     * if that dialog is already closed.
     */
    private void GetComments(Map<String,String> options){
        Call<Comments> call = apiService.getComments(options);
        call.enqueue(new Callback<Comments>() {
            @Override
            public void onResponse(Call<Comments> call, Response<Comments> response) {
                Utils.dismissProgressDialog(progressDialog);
                if (response != null){
                    if (response.body()!=null){
                        Comments feedItem = response.body();
                        // The new list replaces the old one. A null or empty list falls through to
                        // the "no comments" text.
                        feedItems = feedItem.getItems();
                        if (feedItems != null && feedItems.size() > 0) {
                            comments.setText("Comments : ");
                            commentRV.setVisibility(View.VISIBLE);
                            adapter = new MyAdapter(context, feedItems);
                            commentRV.setAdapter(adapter);
                        }else {
                            comments.setText("Sorry No Comments Available For This Video");
                            commentRV.setVisibility(View.GONE);
                        }
                    }else {
                        if (response.errorBody()!= null){
                                addComment.setVisibility(View.GONE);
                                comments.setText("Comments are disabled for this live stream");
                            commentRV.setVisibility(View.GONE);
                        }
                    }
                }else {
                    // Only an isLive of "Y", in any case, is treated as a live stream. Any other
                    // defined value, or none at all, keeps the add button and shows the "no
                    // comments" text.
                    if (Utils.isDefined(isLive)){
                        if (isLive.equalsIgnoreCase("Y")){
                            addComment.setVisibility(View.GONE);
                            comments.setText("Comments are disabled for this live stream");
                            commentRV.setVisibility(View.GONE);
                        }else {
                            addComment.setVisibility(View.VISIBLE);
                            comments.setText("Sorry No Comments Available For This Video");
                            commentRV.setVisibility(View.GONE);
                        }
                    }else {
                        addComment.setVisibility(View.VISIBLE);
                        comments.setText("Sorry No Comments Available For This Video");
                        commentRV.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<Comments> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                // type is "comments", so Retry asks for the comments only.
                if (!isFinishing()) retryInternetDialog.showForFailure(fragmentManager);
                Log.e("Eroor",String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Builds the query map for one of the two requests. `from` must not be null. An unknown `from`
     * or an undefined videoId gives an empty map. Example: with videoId "abc" and from "comments",
     * the map holds part, key, videoId=abc, textFormat=plainText and maxResults="10".
     */
    public Map<String ,String > getInitialParams(String from){
        Map<String,String> params = new HashMap<>();
        if (from.equalsIgnoreCase("video")){
            if (Utils.isDefined(videoId)){
                params.put("part",getResources().getString(R.string.part3));
                params.put("key",getResources().getString(R.string.Youtube_Api_Key));
                params.put("id",videoId);
            }
        }else if (from.equalsIgnoreCase("comments"))
        {
            if (Utils.isDefined(videoId)){
                params.put("part",getResources().getString(R.string.part));
                params.put("key",getResources().getString(R.string.Youtube_Api_Key));
                params.put("videoId",videoId);
                params.put("textFormat","plainText");
                params.put("maxResults",String.valueOf(10));
            }
        }
        return params;
    }

    /**
     * Each call builds a new listener. It is passed both at first initialization and after
     * recovery.
     */
    private YouTubePlayer.OnInitializedListener Intializer(){
        return (new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider
                    , YouTubePlayer youTubePlayer, boolean wasRestored) {
                // When the player restored its own state, it already holds the video, so cueing
                // again is skipped.
                if (!wasRestored){
                    if (video != null){
                        if (video.getItems()!=null && video.getItems().size() >0){
                            // cueVideo loads the video without starting playback. The user presses
                            // play.
                            youTubePlayer.cueVideo(video.getItems().get(0).getId());
                        }else {
                            // Without a playable item the activity cannot show anything useful, so
                            // it closes after the toast.
                            Toast.makeText(context,"Sorry, Unable to play video",Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }else {
                        Toast.makeText(context,"Sorry, Unable to play video",Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider
                    , YouTubeInitializationResult youTubeInitializationResult) {
                // A recoverable error opens the library's own dialog. Its result comes back
                // through onActivityResult under RECOVERY_REQUEST.
                if (youTubeInitializationResult.isUserRecoverableError())
                {
                    youTubeInitializationResult.getErrorDialog(activity,RECOVERY_REQUEST).show();
                }else {
                    String error = getString(R.string.player_error);
                    String.format(error,youTubeInitializationResult.toString());
                }
            }
        });
    }

    @Override
    public void onRetryClicked(RetryDialog dialog) {
        dialog.dismiss();
        if (Utils.checkInternetConnection(context)){
            if (Utils.isDefined(type)){
                if (type.equalsIgnoreCase("video")){
                    GetData(getInitialParams("video"));
                }else {
                    GetComments(getInitialParams("comments"));
                }
            }else {
                GetData(getInitialParams("video"));
            }
        }else {
            retryInternetDialog.show(fragmentManager,"dialog");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Keeps the avatar, name and text views of one comment_itemview row, so binding needs no
     * repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView profileImage;
        private TextView nameTV,commentTV;
        public ViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profileImage);
            nameTV = (TextView) itemView.findViewById(R.id.nameTV);
            commentTV = (TextView) itemView.findViewById(R.id.commentTV);
        }
    }
    /**
     * Binds the list it was given by GetComments. The row count follows that list's size.
     */
    private class MyAdapter extends RecyclerView.Adapter<ViewHolder> {
        Context ctx;
        List<CommentItem> commentItems;
        public MyAdapter(Context context,List<CommentItem> comments) {
            ctx = context;
            commentItems = comments;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.comment_itemview, parent, false);
            return new ViewHolder(v);
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (Utils.isDefined(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getAuthorDisplayName()))
            {
                holder.nameTV.setText(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getAuthorDisplayName());
                holder.nameTV.setVisibility(View.VISIBLE);
            }else {
                holder.nameTV.setVisibility(View.GONE);
            }
            if (Utils.isDefined(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getTextDisplay()))
            {
                holder.commentTV.setText(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getTextDisplay());
                holder.commentTV.setVisibility(View.VISIBLE);
            }else {
                holder.commentTV.setVisibility(View.GONE);
            }
            // The placeholder shows until the avatar loads. Loading into a reused ImageView
            // replaces any earlier request for that view.
            Picasso.with(ctx)
                    .load(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getAuthorProfileImageUrl())
                    .placeholder(R.drawable.placeholder)
                    .into(holder.profileImage);
        }
        @Override
        public int getItemCount() {
            return commentItems.size();
        }
    }
    /**
     * Offered only when the YouTube app is not installed. The positive button opens the app's
     * store page, and the negative button opens playUrl, which the caller builds from the first
     * item's id.
     */
    private AlertDialog twoButtonDialog(Context myContext, final String playUrl)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setTitle("YouTube app missing.");
        builder.setMessage("YouTube app is required to play this video. Please choose from below options to continue with viewing the video.");
        builder.setPositiveButton("Get Youtube App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube"));
                // Launches through the passed context rather than the activity, so myContext must
                // be able to start activities.
                myContext.startActivity(intent);
            }
        });
        builder.setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(playUrl));
                myContext.startActivity(intent);
            }
        });
        AlertDialog myDialog = builder.create();
        myDialog.show();
        return myDialog;
    }
    /**
     * Shown when the YouTube app is installed but disabled. Cancel only closes the prompt, and the
     * player initialization already started keeps going.
     */
    private AlertDialog GoTOSettings(Context myContext)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(myContext);
        builder1.setTitle("YouTube app is disabled");
        builder1.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens the app details screen of the YouTube app so the user can enable it
                Uri uri = Uri.fromParts("package",
                        "com.google.android.youtube", null);
                intent.setData(uri);
                // Called on the activity itself, unlike twoButtonDialog, which launches through
                // its context argument.
                startActivity(intent);

            }
        });
        builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog myDialog = builder1.create();
        myDialog.show();
        return myDialog;
    }
}

/*
 * Plays one video, named by the "videoId" intent extra, in the embedded YouTube player when the
 * YouTube app is installed. Otherwise it shows a still image, and tapping it offers to install the
 * app or open the watch page in a browser. onCreate binds the views, picks one of these two paths
 * and, on the player path, starts initialization with the API key and the listener built by
 * Intializer. That listener either cues the video or shows the library's recovery dialog, whose
 * result returns to onActivityResult and starts initialization again. MyAdapter and ViewHolder
 * bind CommentItem rows for a RecyclerView, reading each item's top-level comment.
 */
package in.quamenia.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.squareup.picasso.Picasso;

import in.quamenia.app.R;
import in.quamenia.app.dto.models.CommentItem;
import in.quamenia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VideoStreamActivity extends YouTubeBaseActivity {

    private Context context;
    private Activity activity;
    private YouTubePlayerView youTubeView;
    private ImageView nonPlayView;
    private TextView like;
    private TextView dislike;
    private TextView favourite;
    private TextView viewCount;
    private TextView videoTitle;

    /**
     * Request code shared by the recovery dialog in onInitializationFailure and the check in
     * onActivityResult; the retry runs only if both use the same value.
     */
    private static final int RECOVERY_REQUEST = 1;
    private String videoId;
    private TextView comments;

    private RecyclerView commentRV;
    private LinearLayoutManager mLayoutManager;
    private MyAdapter adapter;
    private List<CommentItem> feedItems = new ArrayList<CommentItem>();
    private Button addComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);
        context = VideoStreamActivity.this;
        activity = VideoStreamActivity.this;
        youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        nonPlayView = (ImageView) findViewById(R.id.non_youtube_view);
        like = (TextView) findViewById(R.id.like);
        dislike = (TextView) findViewById(R.id.dislike);
        favourite = (TextView) findViewById(R.id.favourite);
        viewCount = (TextView) findViewById(R.id.viewCount);
        videoTitle = (TextView) findViewById(R.id.videoTitle);
        comments = (TextView) findViewById(R.id.comments);
        commentRV = (RecyclerView) findViewById(R.id.commentRV);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // layout pass on each change.
        commentRV.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        commentRV.setLayoutManager(mLayoutManager);
        addComment = (Button) findViewById(R.id.addComments);
        // May be null when the extra is absent; the success listener then cues nothing, and the
        // browser URL built below would end in the text null.
        videoId = getIntent().getStringExtra("videoId");
        if (Utils.isYoutubeInstalled(context)) {
            // show() on the settings dialog returns at once, so the player is initialized straight
            // away while the user is still choosing.
            if (!Utils.isEnabled(activity))
                GoTOSettings(context);
            // Initialization is asynchronous; its outcome arrives in the listener from Intializer,
            // not as a return value.
            youTubeView.initialize(getResources().getString(R.string.Youtube_Api_Key), Intializer());
            nonPlayView.setVisibility(View.GONE);
            youTubeView.setVisibility(View.VISIBLE);
        } else {
            nonPlayView.setVisibility(View.VISIBLE);
            youTubeView.setVisibility(View.GONE);
            // The click listener is attached only on this branch, so the still image is tappable
            // only while the player is hidden.
            nonPlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    twoButtonDialog(context,
                            "https://www.youtube.com/watch?v=" + videoId);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The retry runs for every result code, so backing out of the recovery screen also
        // re-initializes.
        if (requestCode == RECOVERY_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(getResources().getString(R.string.Youtube_Api_Key), Intializer());
        }
    }

    /**
     * YouTubePlayerView implements YouTubePlayer.Provider, so this returns the same view held in
     * youTubeView, looked up again by id.
     */
    private YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    private YouTubePlayer.OnInitializedListener Intializer() {
        return new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                YouTubePlayer player, boolean wasRestored) {

                // wasRestored is true when the player comes back from saved state with its own
                // video, and cueing again would reset it; cueVideo loads the video without
                // starting playback.
                if (!wasRestored && videoId != null) {
                    player.cueVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult errorReason) {
                // Recoverable errors get the library's own dialog, started with RECOVERY_REQUEST
                // so that its result reaches onActivityResult and triggers a retry.
                if (errorReason.isUserRecoverableError()) {
                    errorReason.getErrorDialog(activity, RECOVERY_REQUEST).show();
                } else {
                    String.format(
                            getString(R.string.player_error), errorReason.toString());
                }
            }
        };
    }

    private AlertDialog twoButtonDialog(Context context, String videoUrl) {

        // Final copies let the anonymous click listeners below refer to the context and the URL.
        final Context myContext = context;
        final String playUrl = videoUrl;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("YouTube app missing.");
        builder.setMessage("YouTube app is required to play this video." +
                " Please choose from below options to continue with viewing " +
                "the video.");

        // The positive choice opens the YouTube app's store listing through ACTION_VIEW; the
        // negative one opens the watch URL in whatever app handles it.
        builder.setPositiveButton("Get Youtube App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/" +
                        "details?id=com.google.android.youtube"));
                myContext.startActivity(intent);
            }
        });

        builder.setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(playUrl));
                myContext.startActivity(intent);
            }
        });

        // The dialog is shown before it is returned, so callers get a dialog that is already
        // visible; onCreate ignores the return value.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shown when the YouTube app is installed but Utils.isEnabled reports it off; Enable opens the
     * system app-details screen for the YouTube package, and Cancel only closes the dialog.
     */
    private AlertDialog GoTOSettings(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("YouTube app is disabled");
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        "com.google.android.youtube", null);
                intent.setData(uri);
                // Uses the activity's own startActivity, whereas twoButtonDialog starts its
                // intents through the context it is passed.
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Non-static inner class, so each holder keeps a reference to the enclosing activity.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView profileImage;
        private TextView nameTV;
        private TextView commentTV;

        public ViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profileImage);
            nameTV = (TextView)itemView.findViewById(R.id.nameTV);
            commentTV = (TextView)itemView.findViewById(R.id.commentTV);
        }
    }

    /**
     * Binds CommentItem rows from a list held by reference, so changes to that list appear only
     * after the adapter is notified.
     */
    private class MyAdapter extends RecyclerView.Adapter<ViewHolder> {
        Context ctx;
        List<CommentItem> commentItems;

        public MyAdapter(Context context,List<CommentItem> commentItems) {
            ctx = context;
            this.commentItems = commentItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_itemview, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Name and text are both read through snippet, then top-level comment, then snippet;
            // each TextView is hidden when Utils.isDefined rejects its value and made visible
            // otherwise, so a recycled row does not keep the previous row's state.
            if(Utils.isDefined(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getAuthorDisplayName())) {
                holder.nameTV.setText(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getAuthorDisplayName());
                holder.nameTV.setVisibility(View.VISIBLE);
            } else {
                holder.nameTV.setVisibility(View.GONE);
            }

            if(Utils.isDefined(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getTextDisplay())) {
                holder.commentTV.setText(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getTextDisplay());
                holder.commentTV.setVisibility(View.VISIBLE);
            } else {
                holder.commentTV.setVisibility(View.GONE);
            }

            // The avatar is requested whatever its URL holds, and the placeholder shows while
            // Picasso fetches it.
            Picasso.with(ctx).load(commentItems.get(position).getSnippet().getTopLevelComment().getSnippet().getAuthorProfileImageUrl())
                    .placeholder(R.drawable.placeholder)
                    .into(holder.profileImage);

        }

        @Override
        public int getItemCount() {
            return commentItems.size();
        }
    }
}

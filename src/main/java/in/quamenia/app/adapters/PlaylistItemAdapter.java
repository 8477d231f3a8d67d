/*
 * Lists the videos of a playlist, each PLItem shown with its title, description, a time text that
 * Utils.getTimeStaus derives from the publish date, and a high thumbnail. onBindViewHolder fills
 * in each text field and shows or hides it per item. The holder's listeners are set once and look
 * up the item by layout position when clicked. A row tap opens VideoPlayActivity with the video id
 * from resourceId and "isLive" set to "N"; the share icon sends the title, a YouTube watch link
 * for that id and a fixed promotional paragraph.
 */
package in.quamenia.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.quamenia.app.R;
import in.quamenia.app.activities.VideoPlayActivity;
import in.quamenia.app.dto.models.PLItem;
import in.quamenia.app.utils.Utils;

import java.util.List;

public class PlaylistItemAdapter extends RecyclerView.Adapter<PlaylistItemAdapter.VideoHolder>  {
    Context ctx;
    List<PLItem> feedItems;

    /**
     * The list is held by reference; getItemCount follows its current size.
     */
    public PlaylistItemAdapter(Context context,List<PLItem> feedItems) {
        ctx = context;
        this.feedItems = feedItems;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_video_items, parent, false);
        return new VideoHolder(v);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Title, description and time are each hidden independently when Utils.isDefined rejects
        // their value, and shown again when a recycled row gets one.
        if(Utils.isDefined(feedItems.get(position).getSnippet().getTitle())) {
            holder.titleTV.setText(feedItems.get(position).getSnippet().getTitle());
            holder.titleTV.setVisibility(View.VISIBLE);
        } else {
            holder.titleTV.setVisibility(View.GONE);
        }

        if(Utils.isDefined(feedItems.get(position).getSnippet().getDescription())) {
            holder.descTV.setText(feedItems.get(position).getSnippet().getDescription());
            holder.descTV.setVisibility(View.VISIBLE);
        } else {
            holder.descTV.setVisibility(View.GONE);
        }

        // The check runs on the raw publishedAt value, while the text shown is what
        // Utils.getTimeStaus derives from it.
        if (Utils.isDefined(feedItems.get(position).getSnippet().getPublishedAt())) {
            holder.timeTV.setText(Utils.getTimeStaus(feedItems.get(position).getSnippet().getPublishedAt()));
            holder.timeTV.setVisibility(View.VISIBLE);
        } else {
            holder.timeTV.setVisibility(View.GONE);
        }

        // The thumbnail chain has no null checks: each item needs a snippet, thumbnails and a high
        // entry with a URL.
        Picasso.with(ctx).load(feedItems.get(position).getSnippet().getThumbnails().getHigh().getUrl())
                .placeholder(R.drawable.placeholder)
                .into(holder.youTubeThumbnailView);
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    public class VideoHolder extends RecyclerView.ViewHolder{

        protected RelativeLayout relativeLayoutOverYouTubeThumbnailView;
        private ImageView youTubeThumbnailView;
        private TextView titleTV;
        private TextView descTV;
        private TextView timeTV;
        private TextView viewsTV;
        private ImageView shareMe;

        public VideoHolder(View itemView) {
            super(itemView);
            relativeLayoutOverYouTubeThumbnailView = (RelativeLayout)itemView.findViewById(R.id.relativeLayout);
            youTubeThumbnailView = (ImageView) itemView.findViewById(R.id.youtube_thumbnail);
            titleTV = (TextView)itemView.findViewById(R.id.tv_video_name);
            descTV = (TextView)itemView.findViewById(R.id.tv_description);
            timeTV = (TextView)itemView.findViewById(R.id.tv_time);
            viewsTV= (TextView) itemView.findViewById(R.id.tv_views);
            shareMe = (ImageView) itemView.findViewById(R.id.shareMe);
            // The views field is hidden once here and never bound, so it stays hidden in every
            // row.
            viewsTV.setVisibility(View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up when clicked, and the video id comes from
                    // snippet.resourceId, not from getId().
                    final PLItem dto = feedItems.get(getLayoutPosition());
                    Intent intent = new Intent(ctx, VideoPlayActivity.class);
                    intent.putExtra("videoId", dto.getSnippet().getResourceId().getVideoId());
                    // isLive is passed as the string "N" rather than as a boolean.
                    intent.putExtra("isLive", "N");
                    ctx.startActivity(intent);

                }
            });

            shareMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is the title, then a watch URL ending in the resourceId
                    // video id, then the fixed promotional paragraph; for example, video id abc
                    // gives a link ending in v=abc.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, feedItems.get(getLayoutPosition()).getSnippet().getTitle()
                            + "\n" + "https://www.youtube.com/watch?v="+feedItems.get(getLayoutPosition()).getSnippet().getResourceId().getVideoId()
                            +"\n"+"\nCheckout the Sample Channel's android app to get all the" +
                            " latest news of vadodara on the go.\n" +
                            "Download the Sample Channel app now.\n" +
                            "\n"+"Get it from Play Store @ https://play.google.com/store/apps/details?id=in.quamenia.app\n"
                    );
                    // The text/plain type lets the system offer every app that accepts shared
                    // text.
                    sendIntent.setType("text/plain");
                    ctx.startActivity(sendIntent);
                }
            });
        }
    }
}

/*
 * Shows a feed of Item entries as RecyclerView rows from custom_video_items, filling title,
 * description and relative publish time only when each is defined, and loading the high-resolution
 * thumbnail URL with Picasso. Tapping a row starts VideoPlayActivity with the item's video id and
 * an "isLive" extra of "N"; the share icon sends a plain-text intent with the title, a YouTube
 * watch link and promotional text. Click listeners are attached once per holder and look up the
 * item in feedItems at click time, so the list must match what the RecyclerView currently shows.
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
import in.quamenia.app.dto.models.Item;
import in.quamenia.app.utils.Utils;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    /**
     * Held as passed to the constructor, so changes to the caller's list are seen here and must be
     * followed by a notify call.
     */
    List<Item> feedItems;
    Context ctx;

    public class VideoHolder extends RecyclerView.ViewHolder {

        protected RelativeLayout relativeLayoutOverYouTubeThumbnailView;
        private ImageView youTubeThumbnailView;
        private TextView videotitleTV;
        private TextView descTV;
        private TextView timeTV;
        private TextView viewsTV;
        private ImageView shareMe;

        public VideoHolder(View view) {
            super(view);

            relativeLayoutOverYouTubeThumbnailView = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            youTubeThumbnailView = (ImageView) view.findViewById(R.id.youtube_thumbnail);
            videotitleTV = (TextView) view.findViewById(R.id.tv_video_name);
            descTV = (TextView) view.findViewById(R.id.tv_description);
            timeTV = (TextView) view.findViewById(R.id.tv_time);
            viewsTV = (TextView) view.findViewById(R.id.tv_views);
            shareMe=(ImageView)view.findViewById(R.id.shareMe);
            // The views count is hidden for every row and never filled in by onBindViewHolder.
            viewsTV.setVisibility(View.GONE);


// Registered once per holder; getLayoutPosition resolves the item at click time, so a recycled
// holder opens whatever item it now displays.
view.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        Intent intent=new Intent(ctx, VideoPlayActivity.class);
        intent.putExtra("videoId",feedItems.get(getLayoutPosition()).getId().getVideoId());
        // Passes "N" under the "isLive" key for every video started from this list.
        intent.putExtra("isLive","N");
        ctx.startActivity(intent);
    }
});


shareMe.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // Implicit ACTION_SEND intent started directly, with no chooser wrapped around it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Text is the title, a newline, a watch URL built from the video id, a blank line, then
        // fixed promotional lines and the store link.
        intent.putExtra(Intent.EXTRA_TEXT, feedItems.get(getLayoutPosition()).getSnippet().getTitle() + "\n" + "https://www.youtube.com/watch?v=" + feedItems.get(getLayoutPosition()).getId().getVideoId()+ "\n" +
                "\n" + "Checkout the VNM TV's android app to get all the latest news of vadodara on the go.\nDownload the VNM TV app now." + "\n" +  "\n" +
                "Get it from Play Store @ https://play.google.com/store/apps/details?id=in.quamenia.app\n");
        intent.setType("text/plain");
        ctx.startActivity(intent);
    }
});

        }


    }


    public VideoAdapter(Context ctx , List<Item> feedItems) {
        this.ctx = ctx;
        this.feedItems = feedItems;

    }


    // Create new views (invoked by the layout manager)
    @Override
    public VideoAdapter.VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_video_items, parent, false);

        return new VideoHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {


        //Set Title

if(Utils.isDefined(feedItems.get(position).getSnippet().getTitle())){
    holder.videotitleTV.setVisibility(View.VISIBLE);
    holder.videotitleTV.setText(feedItems.get(position).getSnippet().getTitle());
}else{
    holder.videotitleTV.setVisibility(View.GONE);
}


        //Set Description
if(Utils.isDefined(feedItems.get(position).getSnippet().getDescription())){
    holder.descTV.setVisibility(View.VISIBLE);
    holder.descTV.setText(feedItems.get(position).getSnippet().getDescription());
}else{
    holder.descTV.setVisibility(View.GONE);
}

        //set time / Published date
if(Utils.isDefined(feedItems.get(position).getSnippet().getPublishedAt())){
    holder.timeTV.setVisibility(View.VISIBLE);
    // Utils.getTimeStaus turns the publishedAt value into the text shown in the time view.
    holder.timeTV.setText(Utils.getTimeStaus(feedItems.get(position).getSnippet().getPublishedAt()));
}else{
    holder.timeTV.setVisibility(View.GONE);
}

        //Set Video Thumbnail
        Picasso.with(ctx).load(feedItems.get(position).getSnippet().getThumbnails().getHigh().getUrl()).placeholder(R.drawable.placeholder).into(holder.youTubeThumbnailView);

    }


    @Override
    public int getItemCount() {
        // Row count comes straight from feedItems, so positions used in the click listeners index
        // the same list.
        return feedItems.size();
    }

}

/*
 * Lists playlists (PLItem) with a high-resolution thumbnail and a title, and turns taps into
 * intents. Tapping a row opens PlaylistItemActivity with the playlist id and title as extras. The
 * share icon sends a text with the title, a YouTube playlist link built from the id and a fixed
 * promotional paragraph. Both listeners are set once in the holder and find their item by layout
 * position when clicked.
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
import in.quamenia.app.activities.PlaylistItemActivity;
import in.quamenia.app.dto.models.PLItem;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.VideoHolder>  {
    Context ctx;
    List<PLItem> feedItems;

    /**
     * The list is held by reference, not copied, so later changes appear only after the adapter is
     * notified.
     */
    public PlaylistAdapter(Context context,List<PLItem> feedItems) {
        ctx = context;
        this.feedItems = feedItems;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_playlist_item, parent, false);
        return new VideoHolder(v);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Every item needs a snippet whose thumbnails include a high entry with a URL, because
        // this chain has no null checks.
        Picasso.with(ctx).load(feedItems.get(position).getSnippet().getThumbnails().getHigh().getUrl())
                .placeholder(R.drawable.placeholder)
                .into(holder.playListLogo);

        holder.playlistTitle.setText(feedItems.get(position).getSnippet().getTitle());
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    public class VideoHolder extends RecyclerView.ViewHolder{

        protected RelativeLayout relativeLayoutOverYouTubeThumbnailView;
        private ImageView playListLogo;
        private TextView playlistTitle;
        private ImageView shareMe;

        public VideoHolder(View itemView) {
            super(itemView);
            relativeLayoutOverYouTubeThumbnailView = (RelativeLayout)itemView.findViewById(R.id.relativeLayout);
            playListLogo = (ImageView) itemView.findViewById(R.id.imgPlaylistLogo);
            playlistTitle = (TextView) itemView.findViewById(R.id.playlistTitle);
            shareMe = (ImageView) itemView.findViewById(R.id.shareMe);
            // getLayoutPosition() is read at click time, so a recycled holder opens the playlist
            // it now shows rather than the one it was created for.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PLItem dto = feedItems.get(getLayoutPosition());
                    Intent intent = new Intent(ctx, PlaylistItemActivity.class);
                    // The playlist id and title are the only extras given to PlaylistItemActivity.
                    intent.putExtra("playlistId", dto.getId());
                    intent.putExtra("title", dto.getSnippet().getTitle());
                    ctx.startActivity(intent);

                }
            });
            shareMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Example: a playlist titled News with id PL1 shares a label line ending in
                    // News, then the playlist URL ending in list=PL1, then the promotional text.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Sample Channel News Playlist - " + feedItems.get(getLayoutPosition()).getSnippet().getTitle()
                            + "\n" + "https://www.youtube.com/playlist?list="+feedItems.get(getLayoutPosition()).getId()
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

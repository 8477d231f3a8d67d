/*
 * Lists EventDTO entries as a featured image and a post title, and turns taps into intents.
 * Tapping a row opens VideoPlayActivity with the event's YouTube video id and an "isLive" value of
 * "N". Tapping the share icon sends a plain-text ACTION_SEND intent holding the title, a post link
 * built from the event ID and a fixed promotional paragraph. Both listeners are set once per
 * holder and look up the item when the click happens.
 */
package in.quamenia.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.quamenia.app.R;
import in.quamenia.app.activities.VideoPlayActivity;
import in.quamenia.app.dto.EventDTO;
import in.quamenia.app.utils.Utils;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.VideoHolder>  {
    Context ctx;
    List<EventDTO> feedItems;

    /**
     * The list is held by reference, not copied; ctx is also used to load images, read resources
     * and start the activities below.
     */
    public EventAdapter(Context context,List<EventDTO> feedItems) {
        ctx = context;
        this.feedItems = feedItems;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_event_item, parent, false);
        return new VideoHolder(v);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Without a usable image URL the placeholder is set directly instead of through Picasso,
        // so a recycled row does not show an earlier event's image.
        if(Utils.isDefined(feedItems.get(position).getFeatured_image())) {
            Picasso.with(ctx).load(feedItems.get(position).getFeatured_image())
                    .placeholder(R.drawable.placeholder)
                    .into(holder.eventLogo);
        } else {
            holder.eventLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.placeholder));
        }

        holder.eventTitle.setText(feedItems.get(position).getPost_title());
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    public class VideoHolder extends RecyclerView.ViewHolder{

        private ImageView eventLogo;
        private TextView eventTitle;
        private ImageView shareMe;

        public VideoHolder(View itemView) {
            super(itemView);
            eventLogo = (ImageView) itemView.findViewById(R.id.imgEventLogo);
            eventTitle = (TextView) itemView.findViewById(R.id.eventTitle);
            shareMe = (ImageView) itemView.findViewById(R.id.shareMe);
            // Listeners are attached once per holder and read getLayoutPosition() at click time,
            // so they act on whichever event the row currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EventDTO dto = feedItems.get(getLayoutPosition());
                    Intent intent = new Intent(ctx, VideoPlayActivity.class);
                    intent.putExtra("videoId", dto.getYoutube_video_id());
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
                    // The shared text is the title, then a post link whose p query parameter
                    // carries the event ID, then the fixed promotional paragraph.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, feedItems.get(getLayoutPosition()).getPost_title()
                            + "\n" + "http://test.newsportal.example/?p="+feedItems.get(getLayoutPosition()).getID()
                            +"\n"+"\nCheckout the Sample Channel's android app to get all the" +
                            " latest news of vadodara on the go.\n" +
                            "Download the Sample Channel app now.\n" +
                            "\n"+"Get it from Play Store @ https://play.google.com/store/apps/details?id=in.quamenia.app\n"
                    );
                    // The text/plain type lets any app that accepts shared text handle the intent.
                    sendIntent.setType("text/plain");
                    ctx.startActivity(sendIntent);
                }
            });
        }
    }
}

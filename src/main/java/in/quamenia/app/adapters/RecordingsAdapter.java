/*
 * Binds a list of VideoDTO recordings into RecyclerView rows inflated from custom_upload_item,
 * showing each title, a thumbnail loaded by Picasso from a local file, and a loader view. The
 * loader is visible only while a preference keyed by that video's id reads true, so upload
 * progress elsewhere shows up whenever rows are rebound. Row count, order and ids all come
 * directly from the list passed to the constructor, which the adapter stores without copying.
 */
package in.quamenia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.quamenia.app.R;
import in.quamenia.app.dto.VideoDTO;
import in.quamenia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecordingsAdapter extends RecyclerView.Adapter<RecordingsAdapter.VideoHolder> {

    private Context context;
    private LayoutInflater inflater = null;
    private Activity activity;
    private List<VideoDTO> videoList = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)

    public RecordingsAdapter(Context context, Activity activity, List<VideoDTO> videoList) {
        this.context = context;
        this.activity = activity;
        this.videoList = videoList;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecordingsAdapter.VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_upload_item, parent, false);

        return new VideoHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {

        holder.text.setText(videoList.get(position).getVideoTitle());
      // The "file:" prefix makes Picasso load the thumbnail name as a local file path; the
      // placeholder drawable is shown until the image arrives.
      Picasso.with(context).load("file:"+videoList.get(position).getThumbnailFilename()).placeholder(R.drawable.placeholder).into(holder.image);
        // Per-video flag read from preferences, keyed by the video id, that decides whether the
        // loader is shown.
        boolean uploading=Utils.getFromPrefs(context,videoList.get(position).getVideoId());


        // Both branches set visibility because holders are recycled; without the explicit GONE, a
        // row reused from an uploading item would keep showing its loader.
        if(!uploading){
            holder.loader.setVisibility(View.GONE);
        }else {
            holder.loader.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

@Override
public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever items before it are
        // inserted or removed.
        return position;
}

    public class VideoHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView image;
        LinearLayout loader;

        public VideoHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            image = (ImageView) view.findViewById(R.id.image);
            loader=(LinearLayout)view.findViewById(R.id.gifLoader);
            // Hidden at creation; onBindViewHolder decides the real visibility for each row.
            loader.setVisibility(View.GONE);

        }
    }
}

/*
 * Shows a list of ImageDTO entries, each as a title, an image loaded from a local file path and an
 * overlay that a per-image preference switches on or off. Rows are created in onCreateViewHolder
 * and filled in onBindViewHolder, which reads that preference again every time a row is bound.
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
import in.quamenia.app.dto.ImageDTO;
import in.quamenia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

// RecyclerView adapter for uploaded images with a GIF loader overlay
public class ClicksAdapter extends RecyclerView.Adapter<ClicksAdapter.VideoHolder>  {
    private Context context;
    /**
     * Not used: rows are inflated from the parent's context.
     */
    private LayoutInflater inflater=null;
    private Activity activity;
    private List<ImageDTO> imageList = new ArrayList<>();

    // Constructor for this class
    public ClicksAdapter(Context context, Activity activity ,List<ImageDTO> data) {

        this.context = context;
        this.activity = activity;
        // The caller's list replaces the empty one set at declaration and is held by reference,
        // not copied.
        this.imageList = data;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_upload_item, parent, false);

        return new VideoHolder(v);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        holder.text.setText(imageList.get(position).getImageTitle());

        // The "file:" prefix turns the stored filename into a file URI for Picasso; for example,
        // /storage/pic.jpg becomes file:/storage/pic.jpg.
        Picasso.with(context).load("file:"+imageList.get(position).getImageFilename()).placeholder(R.drawable.placeholder).into(holder.image);

        // The loader overlay is shown only when the preference stored under "image_" + id is true.
        if(!Utils.getFromPrefs(context, "image_" + imageList.get(position).getImageId())) {
            holder.loader.setVisibility(View.GONE);
        } else {
            holder.loader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so an item's id shifts whenever items before it are
        // inserted or removed.
        return position;
    }

    public class VideoHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView image;
        LinearLayout loader;

        public VideoHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
            loader = (LinearLayout)itemView.findViewById(R.id.gifLoader);
            // Starts hidden; onBindViewHolder sets the final visibility for every bound row.
            loader.setVisibility(View.GONE);
        }
    }
}

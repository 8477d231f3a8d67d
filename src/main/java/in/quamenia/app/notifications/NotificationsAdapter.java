/*
 * RecyclerView adapter for NotificationDTO rows. Each row shows its title (grey once read),
 * message, relative time and an image loaded with Picasso. The constructor keeps the caller's list
 * object itself as mValues, and add prepends to that same list, so the caller must call
 * notifyDataSetChanged afterwards. A tap marks the row read in the database, restarts
 * NotificationListActivity, and then opens either the video player or MainActivity.
 */
package in.quamenia.app.notifications;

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
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.activities.VideoPlayActivity;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.NotificationDTO;
import in.quamenia.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * The caller's list object, not a copy, so add changes the list the caller holds too.
     */
    private List<NotificationDTO> mValues;
    private Context context;
    /**
     * Scratch space used only by add, which empties it again before returning.
     */
    private List<NotificationDTO> temp = new ArrayList<NotificationDTO>();
    HashMap<String, String> stringHashMap = new HashMap<String, String>();
    private String searchText = "";
    private NotificationsAdapter adapter;
    DatabaseHandler db;
    /**
     * A separate copy of the initial items; add does not update it.
     */
    private ArrayList<NotificationDTO> arraylist = new ArrayList<NotificationDTO>();


    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notification, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotificationsAdapter.ViewHolder holder, int position) {

        // Only "y" or "Y" turns the title grey. The "N" written for new messages, any other value
        // or no value leaves it black.
        if (Utils.isDefined(mValues.get(position).getIsRead())) {
            if (mValues.get(position).getIsRead().equalsIgnoreCase("y")) {
                holder.tvTitle.setTextColor(context.getResources().getColor(R.color.Grey_500));
            } else {
                holder.tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            }
        } else {
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.black));
        }

        // String.valueOf turns a null field into the text "null", so isDefined never receives a
        // null reference here.
        if (Utils.isDefined(String.valueOf(mValues.get(position).getNotificationTitle()))) {
            holder.tvTitle.setText(mValues.get(position).getNotificationTitle());
        }

        if (Utils.isDefined(String.valueOf(mValues.get(position).getNotificationMessage()))) {
            holder.tvMSG.setText(mValues.get(position).getNotificationMessage());
        }

        if (Utils.isDefined(String.valueOf(mValues.get(position).getDateTime()))) {
            holder.tvTime.setText(Utils.getNotificationTimeStaus(mValues.get(position).getDateTime()));
        }

        if (Utils.isDefined(String.valueOf(mValues.get(position).getImage()))) {
            // The placeholder shows while the image loads.
            Picasso.with(context).load(mValues.get(position).getImage())
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivNotification);
        } else {
            holder.ivNotification.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (mValues == null)
            return 0;
        else
            return mValues.size();
    }

    public NotificationsAdapter(Context context, List<NotificationDTO> items, DatabaseHandler db) {
        mValues = items;
        // items must be non-null, since addAll reads it at once.
        arraylist.addAll(mValues);
        this.context = context;
        this.db = db;
        adapter = this;

    }

    public int size() {
        return mValues.size();
    }

    /**
     * Prepends by copying into temp and rebuilding: [a, b] plus m gives [m, a, b]. The new row is
     * not shown until notifyDataSetChanged is called.
     */
    public void add(NotificationDTO message) {

        temp.addAll(mValues);
        mValues.clear();
        mValues.add(message);
        mValues.addAll(temp);
        temp.clear();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvMSG;
        final TextView tvTime;
        final TextView tvTitle;
        final ImageView ivNotification;

        ViewHolder(View itemView) {
            super(itemView);
            ivNotification = (ImageView) itemView.findViewById(R.id.ivNotification);
            tvMSG = (TextView) itemView.findViewById(R.id.tvMSG);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read at tap time, so the row under the finger is the one
                    // marked "Y".
                    long id = db.changeNotificationReadStatus(mValues.get(getAdapterPosition()).getId(), "Y");

                    // Only a positive result continues; 0 or -1 leaves the screen as it is.
                    if (id != -1 && id > 0) {

                        ((NotificationListActivity) context).refreshActivity();

                        // The video id and the notification id are passed as the "videoId" and
                        // "notifId" extras.
                        if (Utils.isDefined(mValues.get(getAdapterPosition()).getVideoId())) {
                            Intent i = new Intent(context, VideoPlayActivity.class);
                            i.putExtra("videoId", mValues.get(getAdapterPosition()).getVideoId());
                            i.putExtra("notifId", mValues.get(getAdapterPosition()).getId());
                            context.startActivity(i);
                        } else {
                            Intent i = new Intent(context, MainActivity.class);
                            // NEW_TASK with CLEAR_TASK empties the back stack, so MainActivity
                            // starts as the only screen in its task.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(i);
                        }
                    }

                }
            });
        }
    }

}

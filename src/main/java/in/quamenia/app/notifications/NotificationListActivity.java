/*
 * Shows the stored notifications, newest pushed ones on top, and keeps the list live while the
 * screen is in front. onCreate clears this app's notifications from the status bar and runs
 * notiTask, which loads all rows on a background thread behind a modal progress dialog and then
 * shows either the list or the empty view. Between onResume and onStop the screen registers itself
 * in MyFirebaseMessagingService.currentActivity, so incoming messages arrive through reloadNow
 * instead of as system notifications. refreshActivity restarts the screen so that it reloads from
 * the database.
 */
package in.quamenia.app.notifications;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.NotificationDTO;
import in.quamenia.app.utils.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NotificationListActivity extends AppCompatActivity {
  RecyclerView recyclerView;
  NotificationsAdapter notificationsAdapter;

  TextView heading, line;
  DatabaseHandler db;
  ProgressDialog pd;

  LinearLayout llNothing;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification);
    recyclerView = (RecyclerView) findViewById(R.id.listNotification);
    llNothing = (LinearLayout) findViewById(R.id.llNothing);

    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle("Notifications");

    heading = (TextView) findViewById(R.id.tvHead);
    line = (TextView) findViewById(R.id.tvNotification);

    // One handler is shared by the background load and the adapter, which uses it to mark rows
    // read.
    db = new DatabaseHandler(this);

    //clear all notification from the pannel for this app
    Utils.cancellAll(this);

    new notiTask().execute();
  }

  /**
   * Called from the messaging service's thread, so all view work is posted to the UI thread. A
   * null message changes nothing.
   */
  public void reloadNow(final NotificationDTO message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (message != null) {
          llNothing.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          // the list may have been empty, so no adapter was created yet
          if (notificationsAdapter == null) {
            notificationsAdapter = new NotificationsAdapter(NotificationListActivity.this, new ArrayList<NotificationDTO>(), db);
            recyclerView.setAdapter(notificationsAdapter);
          }
          // add puts the message at index 0, which is why the list scrolls to position 0.
          notificationsAdapter.add(message);
          notificationsAdapter.notifyDataSetChanged();
          recyclerView.smoothScrollToPosition(0);
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // onPause, onStop and onDestroy each dismiss and null the dialog, so whichever runs later
    // skips it.
    if (pd != null) {
      pd.dismiss();
      pd = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (pd != null) {
      pd.dismiss();
      pd = null;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (pd != null) {
      pd.dismiss();
      pd = null;
    }
    // Once this is cleared, new messages go to the status bar instead of into this list.
    MyFirebaseMessagingService.currentActivity = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registers this screen as the target for reloadNow while it is in front.
    MyFirebaseMessagingService.currentActivity = this;
  }

  private class notiTask extends AsyncTask<Void, Void, List<NotificationDTO>> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      pd = new ProgressDialog(NotificationListActivity.this);
      pd.setTitle("Loading");
      pd.setMessage("Please wait.");
      // Not cancelable, so the screen cannot be used until loading finishes or the dialog is
      // dismissed on pause.
      pd.setCancelable(false);
      pd.setIndeterminate(true);
      pd.show();
    }

    @Override
    protected List<NotificationDTO> doInBackground(Void... params) {
      List<NotificationDTO> Notifications = null;
      try {
        // A ParseException leaves the list null, which onPostExecute treats like an empty list.
        Notifications = db.getAllNotifications(NotificationListActivity.this);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      return Notifications;
    }

    @Override
    protected void onPostExecute(List<NotificationDTO> notifications) {
      super.onPostExecute(notifications);
      Utils.dismissProgressDialog(pd);
      // Both null and empty lists show llNothing and leave notificationsAdapter unset, which
      // reloadNow handles.
      if (Utils.isListNotEmpty(notifications)) {
        llNothing.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        notificationsAdapter = new NotificationsAdapter(NotificationListActivity.this, notifications, db);
        recyclerView.setAdapter(notificationsAdapter);
      } else {
        llNothing.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Restarts with the same intent so that the read-state colors are reloaded from the database.
   * The zero transitions suppress the exit and enter animations.
   */
  void refreshActivity() {
    finish();
    overridePendingTransition(0, 0);
    startActivity(getIntent());
    overridePendingTransition(0, 0);
  }

}

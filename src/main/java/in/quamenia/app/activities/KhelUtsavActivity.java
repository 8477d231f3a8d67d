/*
 * Shows a scrolling list of Khel Utsav events fetched page by page through a Retrofit service,
 * with swipe-to-refresh and a retry dialog for a missing connection or a failed request. onCreate
 * sets up the list, the refresh layout and the dialog, then calls GetData for the first page. A
 * scroll listener calls GetData for the next page when the list comes to rest on its last row.
 * Every page is appended to newfeedItems, the list the adapter is built on. The fields offset,
 * allitemloaded, isLoading and isSwipe carry paging state between the scroll listener, the
 * response callbacks, onRefresh and onRetryClicked.
 */
package in.quamenia.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import in.quamenia.app.R;
import in.quamenia.app.adapters.EventAdapter;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dto.EventDTO;
import in.quamenia.app.utils.RetryInternetDialog;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The activity is its own refresh listener, and the retry dialog calls back into it through
 * onRetryClicked.
 */
public class KhelUtsavActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        RetryInternetDialog.OnDialogFragmentClickListener {
    public static final String TAG = KhelUtsavActivity.class.getSimpleName();

    private Context context;
    private Retrofit retrofit;
    private YouTubeInterface apiService;
    private RetryInternetDialog retryInternetDialog;

    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeLayout;
    private FragmentManager fragmentManager;

    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private EventAdapter adapter;

    /**
     * Holds only the most recent page; each response body replaces it rather than adding to it.
     */
    private List<EventDTO> feedItems = new ArrayList<>();
    /**
     * Every page shown so far, in order; the adapter is built on this list, so it is cleared and
     * appended in place and never reassigned.
     */
    private List<EventDTO> newfeedItems = new ArrayList<>();

    //variable for load more
    private Boolean allitemloaded = false;
    /**
     * Last reported scroll state; a load-more request is made only when this is idle.
     */
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * Position of the last visible row, updated on every scroll so the idle check can compare it
     * with the item count.
     */
    private int lastVisible;
    /**
     * True while a swipe refresh is pending; onRetryClicked uses it to decide whether an empty
     * list is reloaded with or without the progress dialog.
     */
    private boolean isSwipe = false;
    /**
     * Paging offset sent to the server: it starts at 0, grows by EVENTS_OFFSET for each load-more,
     * and goes back down on a failed load-more or to 0 on refresh.
     */
    private int offset = 0;
    // Set while a load-more request is in flight, so another stop at the last row waits for it
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_khel_utsav);
        context = this;

        //Setting Toolbar Title
        Toolbar titletoolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(titletoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Khel Utsav Events");

        recyclerView = (RecyclerView) findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        //swipe to refresh setup
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green), getResources().getColor(R.color.bluenew));

        retrofit = YouTubeClient.getClient();
        apiService = retrofit.create(YouTubeInterface.class);

        fragmentManager = getSupportFragmentManager();
        // One dialog is created and reused for every failure; since it cannot be cancelled, the
        // user leaves it through Retry.
        retryInternetDialog = RetryInternetDialog.newInstance(KhelUtsavActivity.this);
        retryInternetDialog.setCancelable(false);

        // The first load shows the blocking progress dialog ("y"); without a connection nothing is
        // requested until Retry is tapped.
        if (Utils.checkInternetConnection(context))
            GetData("firstTime", "y");
        else
            retryInternetDialog.show(fragmentManager, "dialog");


        //for loading more data
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // Example: with 12 items and lastVisible at 11, the check 11 >= 11 holds once
                // scrolling stops, so the next page is requested. The check visibleItemCount > 0
                // keeps an empty list from triggering it.
                if ((visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE) && ((lastVisible) >= totalItemCount - 1)) {
                    // you have reached to the bottom of your recycler view
                    if (Utils.checkInternetConnection(context)) {
                        // The offset is advanced before the call so that the request asks for the
                        // following page; isLoading blocks a second request while one is pending,
                        // and allitemloaded stops requests after a short or empty page.
                        if (allitemloaded == false && !isLoading) {
                            offset = offset + VideoConstants.EVENTS_OFFSET;
                            GetData("loadMore", "n");
                        }
                    } else {
                        retryInternetDialog.show(fragmentManager, "dialog");
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // The cast holds because onCreate installs a LinearLayoutManager.
                lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        });

    }


    // Getting Data from server
    private void GetData(final String type, String progressOn) {

        // Request the next page of Khel Utsav events
        isLoading = type.equalsIgnoreCase("loadMore");
        // The page size sent is 5, the same value the size checks in onResponse use; offset is
        // read when the call is built, so callers must set it first.
        Call<List<EventDTO>> call = apiService.getKhelutsav(String.valueOf(5), String.valueOf(offset));

        // Only "y" shows the modal dialog; refresh and load-more rely on the swipe indicator or
        // show nothing.
        if (progressOn.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null)
                progressDialog.show();
        }


        call.enqueue(new Callback<List<EventDTO>>() {
            @Override
            public void onResponse(Call<List<EventDTO>> call, Response<List<EventDTO>> response) {

                // The dialog is dismissed before any branch, so it closes on every outcome,
                // including an empty page.
                Utils.dismissProgressDialog(progressDialog);
                isLoading = false;
                // With no body, the request is taken as failed: paging state and the list stay
                // unchanged, and Retry is offered.
                if (response.body() == null) {
                    // Wrapping the response in an HttpException gives onFailure a message to log.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // An empty page marks the end; nothing is appended and the shown list stays as it
                // was.
                if (response.body().size() == 0) {
                    allitemloaded = true;
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;

                } else if (response.body().size() <= 5) {

                    // Example: a page of 3 marks the end so scrolling stops asking; a page of
                    // exactly 5 leaves paging open because another page may follow.
                    if (response.body().size() < 5) {
                        allitemloaded = true;
                    } else if (response.body().size() == 5) {
                        allitemloaded = false;
                    }

                    response.code();
                    // Its items are copied into newfeedItems next, so the adapter's list keeps the
                    // earlier pages.
                    feedItems = response.body();

                    swipeLayout.setRefreshing(false);

                    for (int i = 0; i < feedItems.size(); i++) {
                        newfeedItems.add(feedItems.get(i));
                    }

                    swipeLayout.setRefreshing(false);
                    isSwipe = false;

                    // A first load or a refresh builds a new adapter on the shared list; load-more
                    // only notifies the adapter already set.
                    if (type.equalsIgnoreCase("firstTime")) {
                        adapter = new EventAdapter(context, newfeedItems);
                        recyclerView.setAdapter(adapter);
                    } else if (type.equalsIgnoreCase("loadMore")) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void onFailure(Call<List<EventDTO>> call, Throwable t) {
                // Log error here since request failed
                Utils.dismissProgressDialog(progressDialog);
                Log.e("Eroor", String.valueOf(t.getMessage()));
                isLoading = false;
                swipeLayout.setRefreshing(false);
                // The load-more advanced the offset before its request, so Retry asks for the
                // same page again.
                if (type.equalsIgnoreCase("loadMore")) {
                    offset = offset - VideoConstants.EVENTS_OFFSET;
                }
                // Whatever the cause of the failure, the user's Retry then goes through
                // onRetryClicked.
                retryInternetDialog.showForFailure(fragmentManager);
            }
        });
    }

    //swipe to refresh
    @Override
    public void onRefresh() {
        // adapter stays null until a first page with items has arrived, so before that there is
        // nothing to clear.
        if (null != adapter) {
            clearData(newfeedItems, feedItems, adapter);
        }
        // Setting isSwipe makes onRetryClicked keep using the swipe indicator, not the progress
        // dialog, if this refresh fails.
        isSwipe = true;
        offset = 0;
        if (Utils.checkInternetConnection(context))
            GetData("firstTime", "n");
        else
            retryInternetDialog.show(fragmentManager, "dialog");
    }


    /**
     * Clears the passed lists in place; because the adapter holds the same newfeedItems list,
     * notifying it empties the screen.
     */
    public void clearData(List<EventDTO> newfeedItems, List<EventDTO> feedItems, EventAdapter adapter) {
        feedItems.clear();
        newfeedItems.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRetryClicked(RetryInternetDialog dailog) {
        //dialog retry interface for No Internet Connection Dialog listener
        dailog.dismiss();

        if (Utils.checkInternetConnection(context)) {

            // Items are already shown, so the next page is fetched: the scroll that found no
            // connection did not advance the offset.
            if (newfeedItems.size() > 0) {
                offset = offset + VideoConstants.EVENTS_OFFSET;
                //items already shown, continue loading more
                GetData("loadMore", "n");
            } else if (newfeedItems.size() == 0) {
                // With nothing shown, a pending swipe refresh is retried without the progress
                // dialog; otherwise the swipe indicator is reset and the first load is repeated
                // with the dialog.
                if (isSwipe)
                    GetData("firstTime", "n");
                else {
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    GetData("firstTime", "y");
                }
            }
        } else {
            // Still offline, so the same dialog is shown again and waits for another Retry.
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    // Close the screen on the toolbar back arrow
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Calling super for every item lets any other menu item get the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int describeContents() {
        // Returns 0, reporting no special objects such as file descriptors in the parcel contents.
        return 0;
    }

    /**
     * Writes nothing, so no state of this screen is carried in a parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

}

/*
 * Shows award events as a list that the API sends five rows at a time, appending each page when
 * the user scrolls to the end. GetData sends every request; its callback copies the rows into
 * newfeedItems, builds the EventAdapter on a first load and only notifies it on later loads. The
 * scroll listener, swipe refresh and retry dialog all go through GetData and share offset,
 * allitemloaded, isLoading and isSwipe to choose the page to ask for and whether to ask at all. A
 * failed request rolls back a load-more offset and opens the retry dialog, whose button repeats
 * the failed step.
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
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AwardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener ,RetryInternetDialog.OnDialogFragmentClickListener {
    public static final String TAG = "AwardActivity";
    private Retrofit retrofit;
    private YouTubeInterface apiService;
    private List<EventDTO> feedItems = new ArrayList<>();
    /**
     * Collects every row received so far, in page order, and is the list given to EventAdapter;
     * feedItems only points at the latest page.
     */
    private List<EventDTO> newfeedItems = new ArrayList<>();
    private EventAdapter adapter;
    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Index of the last row on screen, updated on every scroll step and read once scrolling stops.
     */
    private int lastVisible;
    /**
     * Set when a page brings fewer than five rows or none, which stops further load-more requests;
     * only a later response of exactly five rows clears it.
     */
    private Boolean allitemloaded = false;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Marks a load started by a swipe refresh, so that a retry of that refresh reloads without the
     * progress dialog; only a response with a body clears it.
     */
    private boolean isSwipe = false;
    private FragmentManager fragmentManager;
    private RetryInternetDialog retryInternetDialog;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    private ProgressDialog progressDialog;
    /**
     * Server offset of the page to fetch: starts at 0, grows by VideoConstants.EVENTS_OFFSET for
     * each load-more and goes back to 0 on refresh.
     */
    private int offset=0;
    /**
     * Set while a load-more request is in flight, so that another stop at the last row asks for
     * no further page until its answer arrives.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Award Events");
        recyclerView = (RecyclerView) findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.green),
                getResources().getColor(R.color.bluenew));

        retrofit = YouTubeClient.getClient();
        apiService = retrofit.create(YouTubeInterface.class);
        fragmentManager = getSupportFragmentManager();
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        // Back presses and outside taps do not close the dialog; it is closed in onRetryClicked.
        retryInternetDialog.setCancelable(false);
        if (Utils.checkInternetConnection(context)){
            // The first load shows a progress dialog; offline, the retry dialog opens instead and
            // no request is sent.
            GetData("firstTime","y");
        }else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;
                RecyclerView.LayoutManager recyclerViewLayoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = recyclerViewLayoutManager.getChildCount();

                int totalItemCount = recyclerViewLayoutManager.getItemCount();
                // The check runs only after a scroll stops and only when rows are on screen.
                if (visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Example: with 10 rows the last index is 9, so a page is requested once
                    // lastVisible reaches 9 (9 >= 10 - 1).
                    if (lastVisible >= totalItemCount - 1) {

                        if (Utils.checkInternetConnection(context)) {

                            if(!allitemloaded && !isLoading){
                                // The offset moves before the request so that GetData sends the
                                // new value; onFailure moves it back if the page does not arrive.
                                offset = offset+VideoConstants.EVENTS_OFFSET;
                                GetData("loadMore", "n");
                            }
                        }else{
                            retryInternetDialog.show(fragmentManager,"dialog");
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                // The cast holds because onCreate installs a LinearLayoutManager; the position is
                // -1 when no row is visible.
                lastVisible = linearLayoutManager.findLastVisibleItemPosition() ;
            }
        });//end of scroll listener

    }//end of onCreate

    /**
     * Asks for five events at the current offset. A firstTime call builds a new adapter over
     * newfeedItems, a loadMore call only notifies the existing one, and showProgress "y" shows a
     * progress dialog until the answer.
     */
    private void GetData(final String buttonType, String showProgress){
        // Only load-more requests set the flag; a first-time request clears it.
        isLoading = buttonType.equalsIgnoreCase("loadMore");
        // The limit of 5 matches the page-size checks in onResponse.
        Call<List<EventDTO>> call = apiService.getAward(String.valueOf(5) , String.valueOf(offset));
        if (showProgress.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null)
                progressDialog.show();
        }
        call.enqueue(new retrofit2.Callback<List<EventDTO>>() {
            @Override
            public void onResponse(Call<List<EventDTO>> call, Response<List<EventDTO>> response) {

                Utils.dismissProgressDialog(progressDialog);
                isLoading = false;
                // Retrofit gives a null body for a non-2xx status, so such answers take the
                // failure path and its retry dialog.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // An empty page marks the end and stops the spinner. The list is left as it is.
                if(response.body().size() == 0){
                    allitemloaded = true;
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                }else if(response.body().size() <= 5){
                    // A full page of five means more may follow; a short page, e.g. 3 rows, is
                    // taken as the last one.
                    if(response.body().size() < 5){
                        allitemloaded = true;
                    }else if(response.body().size() == 5){
                        allitemloaded =false;
                    }
                    response.code();

                    feedItems = response.body();

                    swipeLayout.setRefreshing(false);

                    for(int i = 0; i<feedItems.size(); i++){
                        newfeedItems.add(feedItems.get(i));
                    }
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    // Scroll and retry start a load-more only when rows already exist, which needs
                    // a first load to have set the adapter.
                    if (buttonType.equalsIgnoreCase("firstTime")) {
                        adapter = new EventAdapter(context, newfeedItems);
                        recyclerView.setAdapter(adapter);

                    }
                    else if (buttonType.equalsIgnoreCase("loadMore")){
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<EventDTO>> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                Log.e("Eroor" , String.valueOf(t.getMessage()));
                isLoading = false;
                swipeLayout.setRefreshing(false);
                // The load-more advanced the offset before its request, so Retry asks for the
                // same page again.
                if (buttonType.equalsIgnoreCase("loadMore")) {
                    offset = offset-VideoConstants.EVENTS_OFFSET;
                }
                // Retry leads to onRetryClicked, which uses newfeedItems and isSwipe to choose the
                // request to repeat.
                retryInternetDialog.showForFailure(fragmentManager);
            }
        });//end of enqueue
    }// end of GetData

    /**
     * Restarts from the first page: empties the lists, resets the offset and reloads with the
     * swipe spinner instead of the progress dialog.
     */
    @Override
    public void onRefresh() {

        // adapter is still null until a first load has brought rows, and then there is nothing on
        // screen to clear.
        if (adapter!= null){
            clearData(newfeedItems,feedItems,adapter);
        }
        isSwipe = true;
        offset = 0;
        if (Utils.checkInternetConnection(context)){
            GetData("firstTime", "n");
        }else{
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Empties both lists and notifies the adapter, so the list stays blank until the reload
     * answers; the parameters shadow the fields of the same names.
     */
    public void clearData(List<EventDTO> newfeedItems,

                          List<EventDTO> feedItems,
                          EventAdapter adapter){

        feedItems.clear();
        newfeedItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * With rows on screen it advances the offset again, making up for the rollback in onFailure,
     * and asks for the next page; with none it redoes the first load, showing the progress dialog
     * only when the failure did not follow a swipe.
     */
    @Override
    public void onRetryClicked(RetryInternetDialog dialog) {
        dialog.dismiss();
        if (Utils.checkInternetConnection(context)){
            if(newfeedItems.size() > 0){
                offset = offset+VideoConstants.EVENTS_OFFSET;
                GetData("loadMore", "n");
            }
            else if(newfeedItems.size() == 0){

                // isSwipe is still true after a failed refresh, since onFailure leaves it set.
                if(isSwipe){
                    GetData("firstTime", "n");
                }else{
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    GetData("firstTime", "y");
                }
            }
        }else{
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These override parcel methods of a supertype; they report no special contents and write
     * nothing.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}//end AwardActivity

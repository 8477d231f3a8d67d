/*
 * Searches one channel's videos through a Retrofit YouTube service and shows the results in a
 * paged list with sort, pull-to-refresh and load-more. Every fetch goes through GetData, which
 * takes query parameters from getInitialParams, cancels any earlier request and adds the returned
 * video items to newfeedItems. The search box, the sort dialog, swipe refresh, the scroll listener
 * and the retry dialog each start a fetch. They share the page tokens, allitemloaded, isLoading
 * and isSwipe to decide between a first page and a next page. Editing the query clears the list
 * and cancels the request still out, but does not fetch until the query is submitted.
 */
package in.quamenia.app.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.quamenia.app.R;
import in.quamenia.app.adapters.VideoAdapter;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dto.models.Item;
import in.quamenia.app.dto.models.UserVideos;
import in.quamenia.app.utils.RetryInternetDialog;
import in.quamenia.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SearchActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, RetryInternetDialog.OnDialogFragmentClickListener {

    public static final String TAG="SearchActivity";
    private Context context;
    /**
     * Holds only the items of the latest page. GetData replaces it with each response's list, so
     * clearing it never touches the items on screen.
     */
    private List<Item> feedItems=new ArrayList<Item>();
    /**
     * The combined list of every page since the last reset, holding only items with a video id;
     * the adapter is built on it, and its size tells the filter button and the retry handler
     * whether a search has results.
     */
    private List<Item> newfeedItems=new ArrayList<Item>();
    private Retrofit retrofit;
    /**
     * Becomes true once a page returns fewer than 10 items, none at all, or no next page token.
     * After that, scrolling to the bottom stops requesting more.
     */
    private Boolean allitemloaded = false;

    private VideoAdapter adapter;
    /**
     * Adapter position of the last visible row, updated in onScrolled and read when scrolling
     * stops.
     */
    private int lastVisible;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    private FloatingActionButton filter;
    private Toolbar toolbar;
    private AlertDialog alert;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeLayout;
    private String nextPageToken;
    private String prevPageToken;
    private YouTubeInterface apiService;
    /**
     * These labels are shown in the sort dialog and are also matched in getInitialParams to pick
     * the order parameter, so the two must stay in step.
     */
    private String[] filterArray = {"Relevance", "Popularity", "Uploaded Date", "Rating"};
    /**
     * Stays null until a sort is chosen; while it is null, getInitialParams adds no order
     * parameter.
     */
    private String selectedFilter;
    private AlertDialog.Builder builder;
    /**
     * Marks a reload started by a pull-to-refresh, so a retry after it reloads without the
     * progress dialog while the swipe spinner shows progress.
     */
    private boolean isSwipe=false;
    private RetryInternetDialog retryInternetDialog;
    private FragmentManager fragmentManager;
    private SearchView searchView;
    /**
     * Set only when a query is submitted; every fetch sends it as the q parameter.
     */
    private String searchText=null;
    private TextView nosearch;
    /** Set while a load-more request is out, so stopping at the bottom again does not repeat it. */
    private boolean isLoading = false;
    /**
     * The latest request; a newer one, or an edit of the query, cancels it, since its answer
     * belongs to the list as it was.
     */
    private Call<UserVideos> pendingCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchview);
        this.context=SearchActivity.this;
        toolbar=(Toolbar)findViewById(R.id.stoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        recyclerView=(RecyclerView)findViewById(R.id.youtube_video_RV);
        nosearch=(TextView)findViewById(R.id.nosearch);

        recyclerView.setHasFixedSize(true);

        this.mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green), getResources().getColor(R.color.bluenew));

        filter=(FloatingActionButton)findViewById(R.id.filter);


        retrofit = YouTubeClient.getClient();

        apiService = retrofit.create(YouTubeInterface.class);


        fragmentManager = getSupportFragmentManager();
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        retryInternetDialog.setCancelable(false);

        // Picks whether the list and filter button show or the no-search text does. At creation
        // searchText still holds its initial null.
        if (!Utils.isDefined(searchText))
        {
            filter.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            nosearch.setVisibility(View.VISIBLE);
        }
        else {
            filter.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            nosearch.setVisibility(View.GONE);
        }

        builder = new AlertDialog.Builder(context);
        builder.setTitle("Sort by");
        // Picking a sort restarts the search from its first page with the new order, so the old
        // pages are cleared first.
        builder.setItems(filterArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // the user clicked on filterArray[which]

                if (adapter != null) {
                    clearData(feedItems, newfeedItems, adapter);
                }

                selectedFilter = filterArray[which];

                setTitle(selectedFilter + " VNM News");

                if (Utils.checkInternetConnection(context)) {
                    GetData(getInitialParams(selectedFilter, "firstTime", searchText), "firstTime", "y");
                }
                else {
                    retryInternetDialog.show(fragmentManager, "dialog");
                }

                // The dialog is dismissed even when offline, leaving the retry dialog to repeat
                // the request.
                alert.dismiss();
            }
        });


        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sorting is offered only once results exist, since a sort without a query would
                // have nothing to reorder.
                if (newfeedItems.size() > 0 && newfeedItems != null)
                {
                    alert = builder.create();
                    alert.show();
                }
                else {
                    Toast.makeText(context,"Please Search First",Toast.LENGTH_SHORT).show();
                }


            }
        });


        // Loads the next page when the list comes to rest on its last row.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;

                RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();

                // For example, with 10 rows loaded, the last index is 9, and 9 >= 10 - 1 starts a
                // load-more. The visible-child check keeps an empty list from triggering one.
                if (visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE && lastVisible >= totalItemCount - 1) {

                    if (Utils.checkInternetConnection(context))
                    {
                        // isLoading stops a second stop at the bottom from sending the same page
                        // again while the first request is still out.
                        if (!allitemloaded && !isLoading) {
                            isLoading = true;
                            GetData(getInitialParams(selectedFilter, "loadMore", searchText), "loadMore", "n");
                        }
                    }
                    else {
                        retryInternetDialog.show(fragmentManager, "dialog");
                    }

                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
                lastVisible = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
            }
        });


    }


    /**
     * Fetches one page and applies it. type "firstTime" builds a new adapter, and "loadMore"
     * refreshes the existing one. showprogress "y" shows a blocking progress dialog. Only the
     * newest request can change the screen, because any earlier one is cancelled here.
     */
    private void GetData(Map<String, String> map, final String type, String showprogress) {
        Call<UserVideos> call = apiService.getSearchedVideos(map);
        // The earlier call is cancelled before the new one is enqueued, so its failure callback
        // sees isCanceled and returns without touching the screen.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        pendingCall = call;

        if (showprogress.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        call.enqueue(new Callback<UserVideos>() {
            @Override
            public void onResponse(Call<UserVideos> call, Response<UserVideos> response) {
                Utils.dismissProgressDialog(progressDialog);
                // Cleared before anything else, so the next scroll to the bottom can ask again
                // whatever the response holds.
                isLoading = false;

                if (response != null && response.body() != null && response.body().getItems() != null && response.body().getItems().size() != 0) {

                    // maxResults is 10, so a full page of 10 may have more behind it while a short
                    // one, such as 7, ends the list. Only pages of at most 10 items are applied.
                    if (response.body().getItems().size() <= 10) {
                        if (response.body().getItems().size() < 10) {
                            allitemloaded = true;
                        } else if (response.body().getItems().size() == 10) {
                            allitemloaded = false;
                        }
                        UserVideos userVideos = response.body();
                        feedItems = userVideos.getItems();
                        nextPageToken = userVideos.getNextPageToken();
                        // A missing next-page token also ends paging, even after a full page of
                        // 10.
                        if (!Utils.isDefined(nextPageToken)) {
                            allitemloaded = true;
                        }
                        prevPageToken = userVideos.getPrevPageToken();
                        swipeLayout.setRefreshing(false);
                        isSwipe = false;

                        // Items whose id has no defined video id are not added to the shown list.
                        for (int i = 0; i < feedItems.size(); i++) {
                            if (Utils.isDefined(feedItems.get(i).getId().getVideoId())) {
                                newfeedItems.add(feedItems.get(i));
                            }
                        }

                        if (newfeedItems.size() > 0 && newfeedItems != null)
                        {
                            filter.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                            nosearch.setVisibility(View.GONE);

                            // A first page gets a fresh adapter over newfeedItems; a later page
                            // reuses the adapter and only notifies it after newfeedItems has
                            // grown.
                            if (type.equalsIgnoreCase("firstTime")) {
                                adapter = new VideoAdapter(context, newfeedItems);
                                recyclerView.setAdapter(adapter);
                            } else if (type.equalsIgnoreCase("loadMore")) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                }
                else {
                    allitemloaded = true;
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    // An empty or missing body ends paging. Only for a first page does it swap the
                    // list for the "No Results Found" text; an empty later page leaves the shown
                    // items as they are.
                    if (type.equalsIgnoreCase("firsttime"))
                    {
                        filter.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        nosearch.setVisibility(View.VISIBLE);
                        nosearch.setText("No Results Found");
                    }
                }


            }

            @Override
            public void onFailure(Call<UserVideos> call, Throwable t) {
                isLoading = false;
                // A call cancelled by a newer request or an edit leaves the screen to that request or
                // edit.
                if (call.isCanceled()) {
                    return;
                }
                Utils.dismissProgressDialog(progressDialog);
                swipeLayout.setRefreshing(false);
                isSwipe = false;
                // The retry dialog's Retry asks again, as after an offline attempt.
                retryInternetDialog.showForFailure(fragmentManager);
                Log.e("Eroor", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Pull-to-refresh drops all pages and asks again for the first page of the current query and
     * sort, with the swipe spinner rather than a progress dialog.
     */
    @Override
    public void onRefresh() {

        if (adapter != null) {
            clearData(feedItems, newfeedItems, adapter);
            feedItems.clear();
        }

        // Set before the connection check, so if the device is offline the retry handler knows the
        // attempt came from a swipe.
        isSwipe=true;

        if (Utils.checkInternetConnection(context)) {
            GetData(getInitialParams(selectedFilter, "firstTime", searchText), "firstTime", "n");

        }
        else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }


    }

    /**
     * Empties both lists and tells the adapter, so the list on screen is blank until the next page
     * arrives.
     */
    public void clearData(List<Item> feedItems, List<Item> newfeedItems, VideoAdapter adapter) {
        newfeedItems.clear();
        feedItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the search query map. The part, key and channelId values come from string resources,
     * and q, order and pageToken are added only when they apply.
     */
    public Map<String, String> getInitialParams(String selectedFilter, String from, String searchString) {
        Map<String, String> filterParams = new HashMap<>();

        filterParams.put("part", getResources().getString(R.string.part));
        filterParams.put("key", getResources().getString(R.string.Youtube_Api_Key));
        filterParams.put("channelId", getResources().getString(R.string.channelId));
        // Page size of 10, which the response handler compares against to decide whether more
        // pages exist.
        filterParams.put("maxResults", String.valueOf(10));


        if (Utils.isDefined(searchString)) {
            filterParams.put("q", searchString);
        }


        // The label is matched without regard to case. A value other than the four labels adds no
        // order parameter.
        if (Utils.isDefined(selectedFilter)) {
            if (selectedFilter.equalsIgnoreCase("Uploaded Date")) {
                filterParams.put("order", getResources().getString(R.string.order_date));
            } else if (selectedFilter.equalsIgnoreCase("Popularity")) {
                filterParams.put("order", getResources().getString(R.string.order_popularity));
            } else if (selectedFilter.equalsIgnoreCase("Rating")) {
                filterParams.put("order", getResources().getString(R.string.order_rate));
            } else if (selectedFilter.equalsIgnoreCase("Relevance")) {
                filterParams.put("order", getResources().getString(R.string.order_relevance));
            }
        }


        // A next page is asked for only when nextPageToken is defined and differs from
        // prevPageToken, or when there is no prevPageToken. For example, next "B" with prev "A"
        // sends pageToken B, but next and prev both "A" sends no pageToken, which asks for the
        // first page again.
        if (from.equalsIgnoreCase("loadMore")) {
            if (Utils.isDefined(nextPageToken)) {
                if (Utils.isDefined(prevPageToken)) {
                    if (!prevPageToken.equalsIgnoreCase(nextPageToken)) {
                        filterParams.put("pageToken", nextPageToken);
                    }
                } else {
                    filterParams.put("pageToken", nextPageToken);
                }

            }

        }

        return filterParams;
    }

    /**
     * Repeats the failed or offline step. If items are already shown it asks for the next page;
     * otherwise it asks for the first page, with a progress dialog unless the attempt came from a
     * swipe. If still offline it shows the dialog again.
     */
    @Override
    public void onRetryClicked(RetryInternetDialog dialogFragment) {
        dialogFragment.dismiss();

        if (Utils.checkInternetConnection(context)) {

            if (newfeedItems.size() > 0) {
                GetData(getInitialParams(selectedFilter, "loadMore", searchText), "loadMore", "n");
            } else if (newfeedItems.size() == 0) {
                if (isSwipe)
                {
                    GetData(getInitialParams(selectedFilter, "firstTime", searchText), "firstTime", "n");
                }
                else {
                    swipeLayout.setRefreshing(false);
                    isSwipe=false;
                    GetData(getInitialParams(selectedFilter, "firstTime", searchText), "firstTime", "y");
                }

            }
        }
        else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }

    }

    /**
     * Sets up the toolbar search box. Submitting a query starts a first-page search, while each
     * edit only clears the results and cancels the request that is still out.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate search menu from XML resource
        getMenuInflater().inflate(R.menu.menu, menu);

        // Get SearchView object.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setVisibility(View.VISIBLE);
        // Expanded at once so the box is open on arrival. clearFocus keeps the keyboard from
        // popping up.
        searchView.onActionViewExpanded();
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Stored before the connection check, so a retry after an offline submit searches
                // for this query.
                searchText = query;
                if (Utils.checkInternetConnection(context))
                {
                    if (adapter != null) {
                        clearData(feedItems, newfeedItems, adapter);
                    }

                    GetData(getInitialParams(selectedFilter, "firstTime", searchText), "firstTime", "y");
                    searchView.clearFocus();
                }
                else {
                    // An open progress dialog is cancelled before the retry dialog is shown over
                    // the screen.
                    if (progressDialog!=null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();                    }
                    retryInternetDialog.show(fragmentManager, "dialog");
                }
                searchView.clearFocus();
                return false;
            }

            // Runs on each keystroke. It resets the results but sends no request, so the list
            // stays empty until the query is submitted.
            @Override
            public boolean onQueryTextChange(String newText) {

                // reset our adapter
                if (adapter != null) {
                    clearData(feedItems, newfeedItems, adapter);
                }
                // A request still out belongs to the old query: its answer is dropped and its
                // spinner stops.
                if (pendingCall != null) {
                    pendingCall.cancel();
                }
                swipeLayout.setRefreshing(false);
                isSwipe = false;
                // The filter button is hidden because its dialog needs results, which were just
                // cleared.
                filter.setVisibility(View.GONE);
                nosearch.setVisibility(View.GONE);

                return false;
            }
        });


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen and returns to the one below it.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

/*
 * Shows the videos of one YouTube playlist, whose id and title come from the launching intent, in
 * a list that becomes a two-column grid on tablets and loads ten items per page. Startup,
 * pull-to-refresh, reaching the end of the list and the retry dialog all call GetData with a query
 * map from getInitialParams. GetData enqueues a Retrofit request, and its callback appends items
 * that have a video id to newfeedItems, which the adapter displays. The shared flags
 * allitemloaded, isLoading and isSwipe decide whether scrolling asks for more and how a retry
 * repeats the last kind of request.
 */
package in.quamenia.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import in.quamenia.app.R;
import in.quamenia.app.adapters.PlaylistItemAdapter;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dto.models.PLItem;
import in.quamenia.app.dto.models.Playlists;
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

public class PlaylistItemActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, RetryInternetDialog.OnDialogFragmentClickListener {

    private SwipeRefreshLayout swipeLayout;
    private Retrofit retrofit;
    private YouTubeInterface apiService;
    /**
     * Reassigned to each response's page, so it holds only the latest page, not the whole list.
     */
    private List<PLItem> feedItems = new ArrayList<>();
    /**
     * The list handed to the adapter; every page is appended here, and it is emptied only through
     * clearData.
     */
    private List<PLItem> newfeedItems = new ArrayList<>();
    private PlaylistItemAdapter adapter;
    private ProgressDialog progressDialog;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * nextPageToken comes from the last response and is sent as pageToken on the following
     * load-more request.
     */
    private String nextPageToken, playlistId, title;

    /**
     * Set when a page is empty, shorter than ten items or has no next token; while set, scrolling
     * requests nothing.
     */
    private Boolean allitemloaded = false;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * Updated in onScrolled and read when scrolling stops, to tell whether the last item is on
     * screen.
     */
    private int lastVisible;
    private FragmentManager fragmentManager;
    private RetryInternetDialog retryInternetDialog;
    private LinearLayoutManager mLayoutManager;
    /**
     * True from a pull-to-refresh until its response or failure arrives; onRetryClicked reads it
     * to skip the progress dialog while the swipe spinner is already showing.
     */
    private boolean isSwipe=false;
    /** Set while a load-more request is out, so stopping at the bottom again does not repeat it. */
    private boolean isLoading = false;

    public static final String TAG = "PlaylistItemActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        context = this;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        // A linear manager is set first and replaced by a grid on tablets; onScrolled's cast to
        // LinearLayoutManager holds for both, because GridLayoutManager extends it.
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        if (Utils.isTablet(context)) {
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.green), getResources().getColor(R.color.bluenew));

        Intent intent = getIntent();
        playlistId = intent.getStringExtra("playlistId");
        title = intent.getStringExtra("title");

        retrofit = YouTubeClient.getClient();
        apiService = retrofit.create(YouTubeInterface.class);
        if (Utils.isDefined(title))
            setTitle(title);

        fragmentManager = getSupportFragmentManager();
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        retryInternetDialog.setCancelable(false);

            // When offline at startup, no request is made; the retry dialog's button leads to
            // onRetryClicked instead.
            if (Utils.checkInternetConnection(context)) {
                // getInitialParams returns null when the intent carried no playlist id, in which
                // case nothing is loaded.
                if (getInitialParams("firstTime") != null)
                    GetData(getInitialParams("firstTime"), "firstTime", "y");
            } else {
                retryInternetDialog.show(fragmentManager, "dialog");
            }

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                currentScrolState = newState;
                RecyclerView.LayoutManager myLayoutManager = recyclerView.getLayoutManager();
                final int visibleItemCount = myLayoutManager.getChildCount();
                final int totalItemCount = myLayoutManager.getItemCount();

                // With 10 items loaded, stopping with lastVisible at 9 meets 9 >= 10 - 1 and asks
                // for page two. isLoading is set before the call, so stopping at the bottom again
                // before the response does not send a second request.
                if (visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE && lastVisible >= totalItemCount - 1 && !allitemloaded && !isLoading) {
                    if (Utils.checkInternetConnection(context)) {
                        isLoading = true;
                        if (getInitialParams("loadMore") != null)
                            GetData(getInitialParams("loadMore"), "loadMore", "n");
                    } else {
                        retryInternetDialog.show(fragmentManager, "dialog");
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final RecyclerView.LayoutManager myLayoutManager = recyclerView.getLayoutManager();
                lastVisible = ((LinearLayoutManager) myLayoutManager).findLastVisibleItemPosition();

            }
        });

    }

    @Override
    public void onRefresh() {
        // The adapter is null until the first response, so there is nothing to clear before then;
        // clearing both lists lets the first-page response rebuild the list from empty.
        if (adapter != null)
            clearData(feedItems, newfeedItems, adapter);
        isSwipe=true;
        if (Utils.checkInternetConnection(context)) {
            if (getInitialParams("firstTime") != null)
                GetData(getInitialParams("firstTime"), "firstTime", "y");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Clears the given lists in place; the activity passes its own fields, so the adapter's list
     * is emptied too and then redrawn.
     */
    public void clearData(List<PLItem> feedItems, List<PLItem> newfeedItems, PlaylistItemAdapter adapter) {
        newfeedItems.clear();
        feedItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * type "firstTime" builds a new adapter and "loadMore" redraws the existing one; show "y"
     * shows a blocking progress dialog, while "n" relies on the swipe spinner or shows nothing.
     */
    private void GetData(Map<String, String> params, final String type, String show) {

        Call<Playlists> call = apiService.getPlaylistItems(params);
        if (show.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        call.enqueue(new Callback<Playlists>() {

            @Override
            public void onResponse(Call<Playlists> call, Response<Playlists> response) {
                Utils.dismissProgressDialog(progressDialog);
                isLoading = false;
                // An empty or missing body ends paging and clears the refresh state, but leaves
                // the list as it was.
                if (response == null || response.body() == null || response.body().getItems() == null || response.body().getItems().size() == 0) {
                    allitemloaded = true;
                    swipeLayout.setRefreshing(false);
                    isSwipe=false;
                } else {

                    // Pages hold at most 10 items, matching maxResults in getInitialParams. A
                    // short page marks the end: 23 videos arrive as 10, 10 and 3, and the third
                    // page sets allitemloaded so scrolling stops asking for more. So does a page
                    // without a next page token, such as a full last page.
                    if (response.body().getItems().size() <= 10) {
                        if (response.body().getItems().size() < 10) {
                            allitemloaded = true;
                        } else if (response.body().getItems().size() == 10) {
                            allitemloaded = false;
                        }

                        response.code();
                        Playlists playlistResponse = response.body();
                        feedItems = playlistResponse.getItems();
                        nextPageToken = playlistResponse.getNextPageToken();
                        // A full page of ten with no next token also ends paging, because nothing
                        // more can be requested.
                        if (!Utils.isDefined(nextPageToken)) {
                            allitemloaded = true;
                        }

                        swipeLayout.setRefreshing(false);
                        isSwipe=false;

                        // Items whose snippet resource lacks a video id are skipped, so the
                        // adapter's count can be below the page size.
                        for (int i = 0; i < feedItems.size(); i++) {
                            if (Utils.isDefined(feedItems.get(i).getSnippet().getResourceId().getVideoId())) {
                                newfeedItems.add(feedItems.get(i));
                            }
                        }

                        // The new adapter wraps the same newfeedItems list, so later pages only
                        // need notifyDataSetChanged to appear.
                        if (type.equalsIgnoreCase("firstTime")) {
                            adapter = new PlaylistItemAdapter(context, newfeedItems);
                            recyclerView.setAdapter(adapter);
                        } else if (type.equalsIgnoreCase("loadMore")) {
                            adapter.notifyDataSetChanged();
                        }
                    }


                }
            }

            // Clearing isLoading and the spinners here lets a later scroll or refresh send a
            // request again after a failed call.
            @Override
            public void onFailure(Call<Playlists> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                isLoading = false;
                swipeLayout.setRefreshing(false);
                isSwipe=false;
                // The retry dialog's Retry asks again, as after an offline attempt.
                retryInternetDialog.showForFailure(fragmentManager);
                Log.e("Eroor", String.valueOf(t.getMessage()));
            }
        });

    }

    /**
     * For page two the map holds part, key, maxResults=10, playlistId and the stored pageToken;
     * the first page omits pageToken, as does any load-more made while no token is stored. Returns
     * null when playlistId is missing.
     */
    public Map<String, String> getInitialParams(String type) {
        if (Utils.isDefined(playlistId)) {
            Map<String, String> params = new HashMap<>();
            params.put("part", getResources().getString(R.string.part));
            params.put("key", getResources().getString(R.string.Youtube_Api_Key));
            params.put("maxResults", String.valueOf(10));
            params.put("playlistId", playlistId);
            if (type.equalsIgnoreCase("loadMore") && Utils.isDefined(nextPageToken)) {
                params.put("pageToken", nextPageToken);
            }
            return params;
        }
        return null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When items are already shown, the retry asks for the next page with the stored token. When
     * the list is empty, it repeats the first load, showing the progress dialog only if no swipe
     * refresh is in progress. If the device is still offline, the dialog is shown again.
     */
    @Override
    public void onRetryClicked(RetryInternetDialog dialog) {
        dialog.dismiss();
        if (Utils.checkInternetConnection(context)) {
            if (newfeedItems.size() > 0) {
                GetData(getInitialParams("loadMore"), "loadMore", "n");
            } else if (newfeedItems.size() == 0) {
                if(isSwipe){
                    GetData(getInitialParams("firstTime"), "firstTime", "n");
                }else {
                    swipeLayout.setRefreshing(false);
                    isSwipe=false;
                    GetData(getInitialParams("firstTime"), "firstTime", "y");
                }                
            }

        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }


    }

    /**
     * Reports no special contents for a Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so a parceled copy of this object carries none of its state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

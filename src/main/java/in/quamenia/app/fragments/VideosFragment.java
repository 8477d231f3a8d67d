/*
 * Shows a channel's videos in a list, or in two columns on tablets, fetched page by page through
 * Retrofit from the API behind YouTubeInterface, with pull-to-refresh, a sort dialog and a retry
 * dialog when there is no connection. Every fetch builds its query in getInitialParams from the
 * chosen sort and the stored page tokens, then GetData runs it; the callback appends only items
 * that have a video id to newfeedItems, which is the list the adapter shows. A first-time load
 * wraps that list in a new adapter, while a load-more only notifies the adapter, so sort changes
 * and refreshes clear the lists before fetching again. The isLoading and allitemloaded flags gate
 * the scroll listener, so it starts at most one next-page request at a time and none after the
 * last page.
 */
package in.quamenia.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.quamenia.app.R;
import in.quamenia.app.activities.MainActivity;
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

public class VideosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RetryInternetDialog.OnDialogFragmentClickListener {
    public static final String TAG = "ProfileFragment";

    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private FragmentManager fragmentManager;
    private Context context;
    private Retrofit retrofit;
    private ProgressDialog progressDialog;
    /**
     * Replaced by each response's raw item list, so it holds only the latest page.
     */
    private List<Item> feedItems = new ArrayList<>();
    /**
     * Collects the shown items across pages and backs the adapter, so clearing it and notifying
     * empties the screen.
     */
    private List<Item> newfeedItems = new ArrayList<>();
    /**
     * Set true by a short page, a missing next token or an empty or null answer; only a full page
     * of 10 that carries a next token sets it back to false.
     */
    private Boolean allitemloaded = false;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    private YouTubeInterface apiService;
    private AlertDialog.Builder builder;
    private String selectedFilter;
    private AlertDialog alert;
    private TextView textView;
    private RelativeLayout relativeLayout;
    private TextView filter;
    private String[] filterArray = {"Relevance", "Popularity", "Uploaded Date", "Rating"};
    /**
     * Taken from the last shown response and read by getInitialParams for the next load-more.
     */
    private String nextPageToken, prevPageToken;
    private LinearLayoutManager mLayoutManager;
    /**
     * Written in onScrolled and read when scrolling goes idle, to tell whether the last row is on
     * screen.
     */
    private int lastVisible;
    /**
     * True from a pull refresh until a page is shown; onRetryClicked uses it to skip the progress
     * dialog.
     */
    private boolean isSwipe = false;
    private boolean isLoading = false;
    private RetryInternetDialog retryInternetDialog;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public VideosFragment() {
    }

    public static VideosFragment newInstance() {
        return new VideosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        getActivity().setTitle("Example Channel");
        recyclerView = (RecyclerView) view.findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green), getResources().getColor(R.color.bluenew));
        filter = (TextView) view.findViewById(R.id.btnfilter);
        textView = (TextView) view.findViewById(R.id.sorttxt);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relative);
        // Stays hidden until a first page has been shown.
        relativeLayout.setVisibility(View.GONE);
        /*Check is tablet or phone*/
        if (Utils.isTablet(context)) {
            // On tablets the list is replaced by a two-column vertical grid; the mLayoutManager
            // field keeps the linear manager.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        retrofit = YouTubeClient.getClient();
        apiService = retrofit.create(YouTubeInterface.class);
        ((MainActivity) getActivity()).mainfragment = true;
        fragmentManager = getActivity().getSupportFragmentManager();
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        // Not cancelable, so back presses and outside taps don't close it.
        retryInternetDialog.setCancelable(false);

        // selectedFilter is still null here, so getInitialParams falls back to sorting by upload
        // date and records that choice.
        if (Utils.checkInternetConnection(context)) {
            GetData(getInitialParams(selectedFilter, "firstTime"), "firstTime", "y");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }


        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;
                // Load the next page once scrolling stops at the last item
                RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
                int childCount = layout.getChildCount();
                // Example: with 10 rows, lastItemPosition is 9, so the next page loads once
                // lastVisible reaches 9 and scrolling stops.
                int lastItemPosition = layout.getItemCount() - 1;
                if (childCount > 0) {
                    if (currentScrolState == RecyclerView.SCROLL_STATE_IDLE && lastVisible >= lastItemPosition) {
                        if (Utils.checkInternetConnection(context)) {
                            // isLoading is set before the call so further idle events during the
                            // request start nothing; both callbacks clear it.
                            if (allitemloaded == false && !isLoading) {
                                isLoading = true;
                                GetData(getInitialParams(selectedFilter, "loadMore"), "loadMore", "n");
                            }
                        } else {
                            retryInternetDialog.show(fragmentManager, "dialog");
                        }
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
                // This cast also holds on tablets, because GridLayoutManager extends
                // LinearLayoutManager.
                lastVisible = ((LinearLayoutManager) layout).findLastVisibleItemPosition();
            }
        });

        builder = new AlertDialog.Builder(context);
        builder.setTitle("Sort by");
        builder.setItems(filterArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (adapter != null) {
                    // Clearing comes before the new sort, so the first-time response builds the
                    // adapter from the new order's items only.
                    clearData(feedItems, newfeedItems, adapter);
                }
                selectedFilter = filterArray[item];
                if (Utils.checkInternetConnection(context)) {
                    GetData(getInitialParams(selectedFilter, "firstTime"), "firstTime", "y");
                } else {
                    retryInternetDialog.show(fragmentManager, "dialog");
                }
                alert.dismiss();
            }
        });
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog is made from the same builder on each tap and kept in alert so
                // the item handler can dismiss it.
                alert = builder.create();
                alert.show();
            }
        });


    }


    /**
     * type picks how the result reaches the list ("firstTime" or "loadMore"), and a progress of
     * "y" shows a blocking progress dialog for the request.
     */
    private void GetData(Map<String, String> map, final String type, final String progress) {
        Call<UserVideos> call = apiService.getVideos(map);
        if (progress.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null)
                progressDialog.show();
        }
        call.enqueue(new Callback<UserVideos>() {
            @Override
            public void onResponse(Call<UserVideos> call, Response<UserVideos> response) {
                // Every answer first drops the progress dialog, stops the refresh spinner and
                // clears isLoading, so even an empty or null body unlocks scrolling, although it
                // also sets allitemloaded.
                Utils.dismissProgressDialog(progressDialog);
                swipeLayout.setRefreshing(false);
                isLoading = false;
                if (response != null) {
                    if (response.body() != null) {
                        if (response.body().getItems() != null) {
                            if (response.body().getItems().size() != 0) {
                                // maxResults is 10, so a page shorter than 10 means no further
                                // page and stops scroll loading, while exactly 10 keeps it
                                // enabled unless the answer has no next page token. A page of
                                // more than 10 items is not shown and leaves allitemloaded
                                // unchanged.
                                if (response.body().getItems().size() <= 10) {
                                    if (response.body().getItems().size() < 10) {
                                        allitemloaded = true;


                                    } else {
                                        if (response.body().getItems().size() == 10) {
                                            allitemloaded = false;

                                        }
                                    }
                                    response.code();
                                    UserVideos video = response.body();

                                    feedItems = video.getItems();
                                    nextPageToken = video.getNextPageToken();
                                    if (!Utils.isDefined(nextPageToken)) {
                                        allitemloaded = true;
                                    }
                                    prevPageToken = video.getPrevPageToken();
                                    swipeLayout.setRefreshing(false);
                                    isSwipe = false;
                                    // Items without a video id are skipped: a page of 10 with 2
                                    // such items adds 8 rows, yet allitemloaded still follows the
                                    // raw size of 10.
                                    for (int i = 0; i < feedItems.size(); i++) {
                                        if (Utils.isDefined(feedItems.get(i).getId().getVideoId())) {
                                            newfeedItems.add(feedItems.get(i));
                                        }
                                    }
                                    // A first-time load wraps newfeedItems in a new adapter; a
                                    // load-more needs an adapter from an earlier first-time load
                                    // and only refreshes it, since both share the same list.
                                    if (type.equalsIgnoreCase("firstTime")) {
                                        adapter = new VideoAdapter(context, newfeedItems);
                                        recyclerView.setAdapter(adapter);
                                    } else if (type.equalsIgnoreCase("loadMore")) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    // selectedFilter always has a value here, because
                                    // getInitialParams fills it in when no sort was chosen.
                                    textView.setText("Sorted by: " + selectedFilter);
                                }

                            } else {
                                allitemloaded = true;

                            }
                        } else {
                            allitemloaded = true;

                        }
                    } else {
                        allitemloaded = true;

                    }

                } else {
                    allitemloaded = true;
                }


            }

            @Override
            public void onFailure(Call<UserVideos> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                swipeLayout.setRefreshing(false);
                isLoading = false;
                // A screen that is gone gets no dialog; a stopped one gets it when it comes back.
                if (isAdded()) retryInternetDialog.showForFailure(fragmentManager);
                Log.e("Eroor", String.valueOf(t.getMessage()));
            }
        });

    }

    @Override
    public void onRefresh() {
        if (adapter != null) {
            clearData(feedItems, newfeedItems, adapter);
            feedItems.clear();
        }
        isSwipe = true;

        if (Utils.checkInternetConnection(context)) {
            ((MainActivity) context).checkLiveVideoIsStreaming(((MainActivity) context).getInitialParams());
            GetData(getInitialParams(selectedFilter, "firstTime"), "firstTime", "n");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }

    }

    /**
     * Works on the lists passed in, which callers pass as the fields; notifying after the clear
     * keeps the adapter from drawing rows that are gone.
     */
    public void clearData(List<Item> feedItems, List<Item> newfeedItems, VideoAdapter adapter) {
        newfeedItems.clear();
        feedItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the query map for one page of 10 from string resources; besides returning it, it sets
     * selectedFilter to "Uploaded Date" when no sort is defined, and a sort name outside the four
     * known ones adds no order key.
     */
    public Map<String, String> getInitialParams(String filter, String type) {
        Map<String, String> stringStringMap = new HashMap<>();
        stringStringMap.put("part", getResources().getString(R.string.part));
        stringStringMap.put("maxResults", String.valueOf(10));
        stringStringMap.put("key", getResources().getString(R.string.Youtube_Api_Key));
        stringStringMap.put("channelId", getResources().getString(R.string.channelId));
        if (Utils.isDefined(filter)) {
            if (filter.equalsIgnoreCase("Uploaded Date")) {
                stringStringMap.put("order", getResources().getString(R.string.order_date));
            } else if (filter.equalsIgnoreCase("Popularity")) {
                stringStringMap.put("order", getResources().getString(R.string.order_popularity));
            } else if (filter.equalsIgnoreCase("Rating")) {
                stringStringMap.put("order", getResources().getString(R.string.order_rate));
            } else if (filter.equalsIgnoreCase("Relevance")) {
                stringStringMap.put("order", getResources().getString(R.string.order_relevance));
            }
        } else {
            selectedFilter = "Uploaded Date";
            stringStringMap.put("order", getResources().getString(R.string.order_date));
        }
        // Only load-more requests carry a token: with next "B" and previous "A" the request gets
        // pageToken B, while with next and previous both "B" it gets none.
        if (type.equalsIgnoreCase("loadMore")) {
            if (Utils.isDefined(nextPageToken)) {
                // Skip the page token when it equals the previous one

                if (Utils.isDefined(prevPageToken)) {
                    if (!prevPageToken.equalsIgnoreCase(nextPageToken)) {
                        stringStringMap.put("pageToken", nextPageToken);
                    }
                } else {
                    stringStringMap.put("pageToken", nextPageToken);
                }
            }
        }
        return stringStringMap;
    }

    @Override
    public void onRetryClicked(final RetryInternetDialog dialog) {
        dialog.dismiss();
        if (Utils.checkInternetConnection(context)) {
            // A non-empty list means a first page is on screen, so the retry asks for the next
            // page with the stored token rather than reloading.
            if (newfeedItems.size() > 0) {
                GetData(getInitialParams(selectedFilter, "loadMore"), "loadMore", "n");
            } else if (newfeedItems.size() == 0) {
                if (isSwipe) {
                    // When is swipe dont show progress
                    GetData(getInitialParams(selectedFilter, "firstTime"), "firstTime", "n");
                } else {
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    // Without a pull refresh in progress, the first load is retried with the
                    // progress dialog, as on the first open.
                    GetData(getInitialParams(selectedFilter, "firstTime"), "firstTime", "y");
                }
            }
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }


    /**
     * Pausing, stopping and destroying close the progress dialog, so a pending request does not
     * leave it over a screen that is paused, stopped or gone; the first load's dialog stays up
     * while the screen comes to the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        Utils.dismissProgressDialog(progressDialog);
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.dismissProgressDialog(progressDialog);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.dismissProgressDialog(progressDialog);

    }

    /**
     * The parcel hooks carry no state: describeContents returns 0 and writeToParcel writes
     * nothing, so the feed lists, page tokens and chosen sort are not put in a parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}

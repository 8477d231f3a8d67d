/*
 * Shows a channel's playlists in a RecyclerView, fetched in pages of 10 through the Retrofit
 * YouTube interface and appended as the user scrolls to the end. GetData sends each request and
 * handles the reply. Replies are filtered into newfeedItems, the list the adapter shares, so later
 * pages need only a change notification. Flags kept across callbacks (allitemloaded, isLoading,
 * isSwipe) and the two page tokens decide whether to load more. A retry dialog covers offline or
 * failed calls. A one-time showcase overlay is shown, and the back key swaps in VideosFragment.
 */
package in.quamenia.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.quamenia.app.R;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.adapters.PlaylistAdapter;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dao.DatabaseHandler;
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

public class PlayListsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RetryInternetDialog.OnDialogFragmentClickListener{


    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeLayout;
    public static final String TAG = "PlayListsFragment";
    /**
     * Holds only the raw items of the latest reply; each successful reply replaces this reference.
     */
    private List<PLItem> feedItems = new ArrayList<>();
    /**
     * Backing list handed to the adapter; it grows across pages and holds only items whose id is
     * defined.
     */
    private List<PLItem> newfeedItems = new ArrayList<>();
    private Context context;
    private String nextPageToken;
    private String prevPageToken;
    /**
     * Set once a reply is empty, short or has no next page token; it stops scroll-triggered loads
     * but not retries.
     */
    private Boolean allitemloaded = false;
    private ProgressDialog progressDialog;
    private YouTubeInterface apiService;
    private Retrofit retrofit;
    private PlaylistAdapter adapter;
    /**
     * Written in onScrolled and read when scrolling settles, so it reflects the last frame of the
     * scroll.
     */
    private int lastVisible;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    private FragmentManager fragmentManager;
    private RetryInternetDialog retryInternetDialog;
    /**
     * Set by a swipe refresh and cleared after a successful reply; onRetryClicked uses it to
     * reload without the progress dialog.
     */
    private boolean isSwipe = false;
    /**
     * Guards only the scroll listener against overlapping requests; both callbacks clear it.
     */
    private boolean isLoading = false;
    private DatabaseHandler db;

    public static PlayListsFragment newInstance() {
        return new PlayListsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The casts to MainActivity below require this fragment to be hosted by that activity.
        context=getActivity();
        db=new DatabaseHandler(context);
        getActivity().setTitle("VNM - Playlists");
        recyclerView = (RecyclerView) view.findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        // On tablets the linear manager set just above is replaced by a two-column vertical grid.
        if (Utils.isTablet(context)) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green), getResources().getColor(R.color.bluenew));


        retrofit = YouTubeClient.getClient();
        apiService = retrofit.create(YouTubeInterface.class);
        fragmentManager = getActivity().getSupportFragmentManager();
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        retryInternetDialog.setCancelable(false);


        // The overlay stays visible until its OK button stores the playlists callout.
        Boolean isplistSeen=db.getIsSeen("playlists");
        if(!isplistSeen)
        {
            ((MainActivity)context).showcase_plist.setVisibility(View.VISIBLE);
            ((MainActivity)context).ok_plist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id=db.insertOrUpdateCallouts("playlists");
                    // insertOrUpdateCallouts returns -1 when the write fails, and then the overlay
                    // stays up so the user can press OK again.
                    if(id!=-1)
                    {
                        ((MainActivity)PlayListsFragment.this.context).showcase_plist.setVisibility(View.GONE);
                    }

                }
            });
        }

        if (Utils.checkInternetConnection(context)) {
            // "y" shows a blocking progress dialog; swipe refreshes pass "n" because the swipe
            // spinner already shows progress.
            GetData(getInitialParams("firstTime"), "firstTime", "y");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }


        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                int visibleItemCount = lm.getChildCount();
                int totalItemCount = lm.getItemCount();
                // Loads only after a scroll comes to rest with rows on screen and the last row
                // visible: with 10 rows, lastVisible 9 >= 10 - 1 triggers.
                if (visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (lastVisible >= totalItemCount - 1) {

                        if (Utils.checkInternetConnection(context)) {
                            if (!allitemloaded && !isLoading) {
                                isLoading = true;
                                GetData(getInitialParams("loadMore"), "loadMore", "n");
                            }
                        } else {
                            // The offline dialog appears at the end of the list even when every
                            // page has already loaded.
                            retryInternetDialog.show(fragmentManager, "dialog");
                        }
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                // This cast also holds for the tablet grid, because GridLayoutManager extends
                // LinearLayoutManager.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                lastVisible = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * apiCallCategory chooses whether a new adapter is built or the current one is notified;
     * progressdialogbool "y" shows the progress dialog.
     */
    private void GetData(Map<String, String> map, final String apiCallCategory, final String progressdialogbool) {
        Call<Playlists> callPlaylists = apiService.getPlaylists(map);
        if (progressdialogbool.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
        callPlaylists.enqueue(new Callback<Playlists>() {
            @Override
            public void onResponse(Call<Playlists> call, Response<Playlists> response) {

                // The dialog, spinner and isLoading are reset before the body is inspected, so
                // they clear even when the reply is empty or unused.
                Utils.dismissProgressDialog(progressDialog);
                swipeLayout.setRefreshing(false);
                isLoading = false;
                // A null body, missing items or an empty page counts as the end of the list.
                if (response != null && response.body() != null && response.body().getItems() != null && response.body().getItems().size() != 0) {
                    // maxResults is 10, so a page of fewer than 10 items is the last one and stops
                    // further load-more calls. A full page of exactly 10 leaves paging open unless
                    // the answer has no next page token.
                    if (response.body().getItems().size() <= 10) {
                        if (response.body().getItems().size() < 10) {
                            allitemloaded = true;
                        } else if (response.body().getItems().size() == 10) {
                            allitemloaded = false;
                        }


                        Playlists yTPlaylists = response.body();
                        // A reply with more than 10 items never reaches this point, so it leaves
                        // both the list and allitemloaded unchanged.
                        feedItems = yTPlaylists.getItems();
                        nextPageToken = yTPlaylists.getNextPageToken();
                        // A missing next token ends paging even after a full page of 10.
                        if (!Utils.isDefined(nextPageToken)) {
                            allitemloaded = true;
                        }
                        prevPageToken = yTPlaylists.getPrevPageToken();
                        swipeLayout.setRefreshing(false);
                        isSwipe = false;
                        // Appending into the shared list is what lets the loadMore branch get by
                        // with notifyDataSetChanged alone.
                        for (int i = 0; i < feedItems.size(); i++) {
                            if (Utils.isDefined(feedItems.get(i).getId()))
                                newfeedItems.add(feedItems.get(i));
                        }
                        // firstTime builds a fresh adapter on the same list; on a swipe refresh,
                        // clearData has already emptied that list.
                        if (apiCallCategory.equalsIgnoreCase("firstTime")) {
                            adapter = new PlaylistAdapter(context, newfeedItems);
                            recyclerView.setAdapter(adapter);
                        } else if (apiCallCategory.equalsIgnoreCase("loadMore")) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    allitemloaded = true;
                }


            }

            @Override
            public void onFailure(Call<Playlists> call, Throwable t) {
                // Failures reset the same state as a reply, so the next scroll or retry can issue
                // a new request.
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
        // Lists are emptied before the new request, so the screen is blank until page one returns;
        // the old tokens remain, but firstTime params never send them.
        if (adapter != null)
            clearData(feedItems, newfeedItems, adapter);
        isSwipe = true;
        if (Utils.checkInternetConnection(context)) {
            GetData(getInitialParams("firstTime"), "firstTime", "n");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * newFeedList must be cleared as well, because the adapter reads from it; clearing only
     * feedList would leave stale rows.
     */
    public void clearData(List<PLItem> feedList, List<PLItem> newFeedList, PlaylistAdapter adapter) {
        newFeedList.clear();
        feedList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the query for the playlist call; only loadMore may add a pageToken, so a firstTime
     * request always asks for page one.
     */
    public Map<String, String> getInitialParams(String initialOrLoadMore) {
        Map<String, String> map = new HashMap<>();
        map.put("part", getResources().getString(R.string.part));
        map.put("key", getResources().getString(R.string.Youtube_Api_Key));
        map.put("channelId", getResources().getString(R.string.channelId));
        map.put("maxResults", String.valueOf(10));
        if (initialOrLoadMore.equalsIgnoreCase("loadMore")){
            if (Utils.isDefined(nextPageToken)){
                if (Utils.isDefined(prevPageToken)){
                    // When both tokens are defined and equal, no pageToken is sent, so the request
                    // asks for page one. For example, prev "A" and next "A" give a map without
                    // pageToken.
                    if (!prevPageToken.equalsIgnoreCase(nextPageToken)){
                        map.put("pageToken", nextPageToken);
                    }
                } else{
                    map.put("pageToken", nextPageToken);
                }
            }
        }
        return map;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The root view takes focus so that back-key events reach the listener below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_UP makes one press cause a single fragment replacement.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    getActivity().setTitle("VNM TV News");
                    ((MainActivity)getActivity()).spaceNavigationView.changeCurrentItem(0);

                    Fragment fragment;
                    fragment = new VideosFragment();

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.sub_content_frame, fragment);
                    ft.commit();
                    return true;

                }

                return false;
            }
        });
    }

    @Override
    public void onRetryClicked(RetryInternetDialog dialogFrag) {
        // Retry picks the call from the current state. With items shown, it loads the next page
        // without checking allitemloaded or isLoading. With an empty list after a swipe, it
        // reloads page one silently. Otherwise it reloads page one behind the progress dialog.
        dialogFrag.dismiss();
        if (Utils.checkInternetConnection(context)) {
            if (newfeedItems.size() > 0) {
                GetData(getInitialParams("loadMore"), "loadMore", "n");
            } else if (newfeedItems.size()==0){
                if(isSwipe) {
                    GetData(getInitialParams("firstTime"), "firstTime", "n");
                }
                else{
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    GetData(getInitialParams("firstTime"), "firstTime", "y");
                }
            }
        } else {
            // Still offline, so the same dialog is shown again and the user can keep retrying.
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}

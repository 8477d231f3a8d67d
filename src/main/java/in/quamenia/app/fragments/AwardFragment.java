/*
 * Shows a paged list of award events fetched five at a time over Retrofit, with pull-to-refresh,
 * load-more when the list end is reached, and a retry dialog for a missing connection or a failed
 * call. The first page loads once, started by whichever of onViewCreated and setUserVisibleHint
 * finds the fragment both visible and ready. Every load goes through GetData, whose callback
 * appends the page to newfeedItems, the list the adapter shows, and sets allitemloaded to stop
 * paging. offset, allitemloaded and isSwipe are shared by the scroll, refresh, retry and callback
 * paths, which must keep them consistent.
 */
package in.quamenia.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class AwardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RetryInternetDialog.OnDialogFragmentClickListener {

    public static final String TAG = "AwardFragment";

    private YouTubeInterface apiService;
    private Retrofit retrofit;

    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Last page returned; replaced by each response body, so it is not the list on screen.
     */
    private List<EventDTO> feedItems = new ArrayList<EventDTO>();
    /**
     * Every row shown so far, in arrival order. The adapter is built over this list, so appending
     * to it and notifying the adapter is how rows appear.
     */
    private List<EventDTO> newfeedItems = new ArrayList<EventDTO>();
    private SwipeRefreshLayout swipeLayout;
    private EventAdapter adapter;
    /**
     * Adapter position of the last visible row, updated on each scroll and read when scrolling
     * stops.
     */
    private int lastVisible;
    /**
     * Turns true when a page comes back short or empty, and back to false on a full page or a
     * refresh. While true, the scroll listener asks for nothing more.
     */
    private Boolean allitemloaded = false;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    private RetryInternetDialog retryInternetDialog;
    private FragmentManager fragmentManager;
    /**
     * True from a swipe refresh until its first page arrives. It tells a retry with an empty list
     * to rely on the swipe spinner rather than a progress dialog.
     */
    private boolean isSwipe = false;
    /**
     * Paging position sent to the server. It advances by EVENTS_OFFSET before each load-more,
     * moves back on failure and is zeroed by a refresh.
     */
    private int offset = 0;
    /**
     * Last visibility hint seen, kept so onViewCreated can start the first load when the hint
     * arrived before the view existed.
     */
    private boolean isVisibleToUser;
    /**
     * Lets only one of onViewCreated and setUserVisibleHint start the first load. It is set even
     * when no connection was found, leaving the load to the retry dialog.
     */
    private boolean isLoaded = false;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating the layout for this fragment
        return inflater.inflate(R.layout.fragment_award, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        // Recycle View
        recyclerView = (RecyclerView) view.findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        // Tablets get a two-column grid in place of the linear manager. GridLayoutManager extends
        // LinearLayoutManager, so the cast in onScrolled holds for both.
        if (Utils.isTablet(context)) {

            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
            gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);

        }

        // Swipe Layout
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green),
                getResources().getColor(R.color.bluenew));

        // Retrofit client
        retrofit = YouTubeClient.getClient();

        // API service
        apiService = retrofit.create(YouTubeInterface.class);
        fragmentManager = getFragmentManager();
        // RetryDialog
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        // Back presses and outside taps do not close the dialog; it is left through
        // onRetryClicked.
        retryInternetDialog.setCancelable(false);

        // Load only once the page is visible
        if(isVisibleToUser && !isLoaded) {
            if (Utils.checkInternetConnection(context)) {
                GetData("firstTime", "y");
            } else {
                retryInternetDialog.show(fragmentManager, "dialog");
            }
            isLoaded = true;
        }
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // Asks for more when scrolling has stopped with the last row on screen. For
                // example, with 5 rows at positions 0 to 4, a lastVisible of 4 meets 4 >= 5 - 1.
                // visibleItemCount > 0 keeps an empty list from triggering.
                if (visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE && lastVisible >= totalItemCount - 1) {
                    if (Utils.checkInternetConnection(context)) {
                        if (!allitemloaded) {
                            // The offset is only advanced when a connection exists; offline,
                            // onRetryClicked takes the same step later.
                            offset += VideoConstants.EVENTS_OFFSET;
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

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisible = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    /**
     * Requests one page at the current offset. type picks how rows reach the screen: firstTime
     * builds a new adapter over newfeedItems, and loadMore only notifies the existing one. A
     * showprogress of "y" shows a progress dialog for the call.
     */
    private void GetData(final String type, String showprogress) {
        // The page size 5 must match the 5 tested in onResponse, which uses the size to decide
        // whether more pages exist.
        Call<List<EventDTO>> call = apiService.getAward(String.valueOf(5), String.valueOf(offset));
        if(showprogress.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null) progressDialog.show();
        }
        call.enqueue(new Callback<List<EventDTO>>() {
            @Override
            public void onResponse(Call<List<EventDTO>> call, Response<List<EventDTO>> response) {
                Utils.dismissProgressDialog(progressDialog);
                // A missing body (an HTTP error) takes the failure path: paging state and the list
                // stay as they were, and Retry is offered.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // An empty page ends paging, adds nothing and stops the spinner. A short page (under
                // 5) is shown and ends paging. A full page of 5 leaves paging open.
                if (response.body().size() == 0) {
                    allitemloaded = true;
                    swipeLayout.setRefreshing(false);
                } else if (response.body().size() <= 5) {
                    if (response.body().size() < 5) {
                        allitemloaded = true;
                    } else if (response.body().size() == 5) {
                        allitemloaded = false;
                    }
                    response.code();
                    feedItems = response.body();
                    swipeLayout.setRefreshing(false);
                    // Rows are copied into newfeedItems instead of replacing it, because the
                    // adapter holds that list; on loadMore the page lands after the existing rows.
                    for (int i = 0; i < feedItems.size(); i++) {
                        newfeedItems.add(feedItems.get(i));
                    }
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;

                    // For example, a first page of 5 keeps allitemloaded false and shows 5 rows. A
                    // scroll then brings 3 more, allitemloaded turns true, and 8 rows show with no
                    // further requests.
                    if (type.equalsIgnoreCase("firstTime")) {
                        // A fresh adapter is built each first load, bound to the same newfeedItems
                        // list; after a refresh, clearData has already emptied that list.
                        adapter = new EventAdapter(context, newfeedItems);
                        recyclerView.setAdapter(adapter);
                    } else if (type.equalsIgnoreCase("loadMore")) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<EventDTO>> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                swipeLayout.setRefreshing(false);
                // The load-more advanced the offset before asking: undone, so Retry asks again.
                if (type.equalsIgnoreCase("loadMore")) {
                    offset -= VideoConstants.EVENTS_OFFSET;
                }
                // isAdded keeps the dialog from being shown once the fragment has left its
                // activity, since the callback can still arrive then.
                if (isAdded()) retryInternetDialog.showForFailure(fragmentManager);
                Log.e("Eroor", String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public void onRefresh() {
        if (adapter != null) {
            clearData(newfeedItems, feedItems, adapter);
        }
        isSwipe = true;
        offset = 0;
        allitemloaded = false;
        if (Utils.checkInternetConnection(context)) {
            GetData("firstTime", "n");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Empties both lists passed in and tells the adapter, so old rows vanish before the reload.
     * newfeedItems must be empty here, because the first-time path appends to it.
     */
    public void clearData(List<EventDTO> newfeedItems, List<EventDTO> feedItems, EventAdapter adapter) {
        feedItems.clear();
        newfeedItems.clear();
        adapter.notifyDataSetChanged(); // or notifyItemRangeRemoved
    }

    @Override
    public void onRetryClicked(RetryInternetDialog dialog) {
        dialog.dismiss();
        if (Utils.checkInternetConnection(context)) {
            // With rows on screen, the retry asks for the next page, which the scroll that found no
            // connection did not advance to. With none, the first page loads again, using a
            // progress dialog unless a swipe is already showing its spinner.
            if (newfeedItems.size() > 0) {
                offset += VideoConstants.EVENTS_OFFSET;
                GetData("loadMore", "n");
            } else if (newfeedItems.size() == 0) {
                if (isSwipe) {
                    GetData("firstTime", "n");
                } else {
                    // With no swipe in progress, the spinner is stopped and the load shows a
                    // progress dialog instead.
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    GetData("firstTime", "y");
                }
            }
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Loads once the fragment is added, unless already loaded; a later return keeps the list.
        if(isVisibleToUser && isAdded() && !isLoaded) {
            if (Utils.checkInternetConnection(context)) {
                GetData("firstTime", "y");
            } else {
                retryInternetDialog.show(fragmentManager, "dialog");
            }
            isLoaded = true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

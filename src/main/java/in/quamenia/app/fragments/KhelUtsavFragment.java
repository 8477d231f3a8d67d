/*
 * Shows a paged list of events fetched through a Retrofit service, five per request at a growing
 * offset, with pull-to-refresh and a load-more when the list is scrolled to its end. Each page is
 * appended to newfeedItems, the list the adapter is bound to; a first load binds the adapter,
 * while later pages only notify it. offset and allitemloaded carry paging state between the scroll
 * listener, GetData's callbacks, onRefresh and the retry dialog: a failed load-more rolls the
 * offset back, and onRetryClicked advances it again. Loading starts on the first visible hint, or
 * in onViewCreated if the page is already visible, and without a connection the retry dialog is
 * shown instead.
 */
package in.quamenia.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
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

public class KhelUtsavFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        RetryInternetDialog.OnDialogFragmentClickListener {
    public static final String TAG = KhelUtsavFragment.class.getSimpleName();
    private boolean isVisibleToUser;
    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Position of the last visible item, kept up to date by onScrolled and read when scrolling
     * stops to decide whether the end of the list was reached.
     */
    private int lastVisible;

    private SwipeRefreshLayout swipeLayout;
    private EventAdapter adapter;
    /**
     * The last page exactly as returned by the call; its items are copied into newfeedItems.
     */
    private List<EventDTO> feedItems = new ArrayList<EventDTO>();
    /**
     * The accumulated list the adapter shows. onRefresh clears it, and onRetryClicked reads its
     * size to choose between a load-more and a first load.
     */
    private List<EventDTO> newfeedItems = new ArrayList<EventDTO>();
    private Retrofit retrofit;
    private YouTubeInterface apiService;
    /**
     * Set once a page returns fewer than five items; an exactly full page or a refresh clears it
     * again.
     */
    private Boolean allitemloaded = false;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * Set while a pull-to-refresh load is pending, so a retry after that load fails reloads
     * without the progress dialog.
     */
    private boolean isSwipe = false;

    /**
     * Start index sent with each request: 0 after a refresh, raised by EVENTS_OFFSET for each
     * load-more.
     */
    private int offset = 0;
    private ProgressDialog progressDialog;
    private RetryInternetDialog retryInternetDialog;
    private FragmentManager fragmentManager;
    private boolean isLoaded=false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_khel_utsav, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();

        recyclerView = (RecyclerView) view.findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        // The linear manager is replaced by a two-column grid on tablets. GridLayoutManager
        // extends LinearLayoutManager, so the cast in onScrolled holds in both cases.
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        if (Utils.isTablet(context)) {
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green),
                getResources().getColor(R.color.bluenew));

        retrofit = YouTubeClient.getClient();
        apiService = retrofit.create(YouTubeInterface.class);
        fragmentManager = getFragmentManager();
        // Create an instance of the dialog fragment
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        retryInternetDialog.setCancelable(false);

        // Covers the case where the visible hint arrived before the view existed; isLoaded stops
        // setUserVisibleHint from loading again.
        if (isVisibleToUser && !isLoaded) {
            if (Utils.checkInternetConnection(context))
                GetData("firstTime", "y");
            else
                retryInternetDialog.show(fragmentManager, "dialog");
            isLoaded=true;
        }

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                if (visibleItemCount > 0) {
                    // A load-more fires when scrolling settles with the last visible position at
                    // or past the final item, e.g. 10 items and lastVisible 9. The
                    // visibleItemCount check skips an empty list.
                    if (currentScrolState == RecyclerView.SCROLL_STATE_IDLE && lastVisible >= totalItemCount - 1) {
                        if (Utils.checkInternetConnection(context)) {
                            if (!allitemloaded) {
                                // Advanced before the request; a failed request undoes it, so a
                                // retry asks for the same page.
                                offset = offset + VideoConstants.EVENTS_OFFSET;
                                GetData("loadMore", "n");
                            }
                        } else
                            retryInternetDialog.show(fragmentManager, "dialog");
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Called on every scroll step, so lastVisible is current by the time the state
                // turns idle.
                lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        });
    }

    /**
     * "firstTime" binds a new adapter over newfeedItems, while "loadMore" only notifies the
     * existing one and needs a prior "firstTime". showprogress "y" shows a blocking progress
     * dialog.
     */
    private void GetData(final String type, String showprogress) {
        //Number of newitems to load in this call

        Call<List<EventDTO>> callEvent = apiService.getKhelutsav(String.valueOf(5), String.valueOf(offset));
        if (showprogress.equalsIgnoreCase("y")) {
            progressDialog = Utils.showProgressDialog(context);
            if (progressDialog != null)
                progressDialog.show();
        }
        callEvent.enqueue(new Callback<List<EventDTO>>() {
            @Override
            public void onResponse(Call<List<EventDTO>> call, Response<List<EventDTO>> response) {
                Utils.dismissProgressDialog(progressDialog);
                // An HTTP error carries no body: it takes the failure path.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                // An empty page ends paging and stops the spinner, and a page larger than five is
                // not appended at all. The value 5 must match the limit sent in the request.
                if (response.body().size() == 0) {
                    allitemloaded = true;
                    swipeLayout.setRefreshing(false);
                } else {
                    if (response.body().size() <= 5) {
                        if (response.body().size() < 5)
                            allitemloaded = true;
                        else if (response.body().size() == 5)
                            allitemloaded = false;

                        response.code();
                        feedItems = response.body();
                        swipeLayout.setRefreshing(false);
                        for (int i = 0; i < feedItems.size(); i++) {
                            newfeedItems.add(feedItems.get(i));
                        }

                        swipeLayout.setRefreshing(false);
                        isSwipe = false;

                        if (type.equalsIgnoreCase("firstTime")) {
                            adapter = new EventAdapter(context, newfeedItems);
                            recyclerView.setAdapter(adapter);
                        } else if (type.equalsIgnoreCase("loadMore"))
                            adapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void onFailure(Call<List<EventDTO>> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                swipeLayout.setRefreshing(false);
                // The load-more advanced the offset before asking: undone, so Retry asks again.
                if (type.equalsIgnoreCase("loadMore"))
                    offset = offset - VideoConstants.EVENTS_OFFSET;
                // isAdded keeps the dialog from being shown through the fragment manager after the
                // fragment has left its activity while the call was in flight.
                if (isAdded()) retryInternetDialog.showForFailure(fragmentManager);

                Log.e("Eroor", String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public void onRefresh() {
        // adapter is null until the first successful load, and then there is nothing bound to
        // clear.
        if (adapter != null)
            clearData(newfeedItems, feedItems, adapter);
        isSwipe = true;
        // reload from the first page
        offset = 0;
        // Cleared so the scroll listener can page again after the list had previously reached its
        // end.
        allitemloaded = false;

        if (Utils.checkInternetConnection(context))
            GetData("firstTime", "n");
        else
            retryInternetDialog.show(fragmentManager, "dialog");
    }

    /**
     * Clears both lists and notifies the adapter, so the rows disappear before the reload arrives.
     */
    public void clearData(List<EventDTO> newfeedItems, List<EventDTO> feedItems, EventAdapter adapter) {
        feedItems.clear();
        newfeedItems.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRetryClicked(RetryInternetDialog dialog) {
        dialog.dismiss();
        if (Utils.checkInternetConnection(context)) {
            // A non-empty list means the failed or skipped request was a load-more whose offset is
            // not currently advanced, whether it was rolled back or never raised, so advancing it
            // here asks for the same page again.
            if (newfeedItems.size() > 0) {
                offset = offset + VideoConstants.EVENTS_OFFSET;
                GetData("loadMore", "n");
            } else if (newfeedItems.size() == 0) {
                // With an empty list, a pending refresh reloads quietly because the swipe spinner
                // already shows progress. Otherwise the initial load failed, and it is retried
                // with the progress dialog.
                if (isSwipe)
                    GetData("firstTime", "n");
                else {
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    GetData("firstTime", "y");
                }
            }
        } else
            retryInternetDialog.show(fragmentManager, "dialog");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Loads on the first hint to visible once attached. isLoaded then keeps onViewCreated and
        // later returns to this page from loading again.
        if (isVisibleToUser && isAdded() && !isLoaded) {
            //Start Loading
            if (Utils.checkInternetConnection(context))
                GetData("firstTime", "y");
            else
                retryInternetDialog.show(fragmentManager, "dialog");
            isLoaded=true;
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

/*
 * Shows the full event list from one Retrofit call, with pull-to-refresh, a retry dialog for a
 * missing connection or a failed call, and a Back key that returns to the videos screen. The first
 * load starts as soon as the view is created, with no wait for visibility. GetData's callback
 * appends the answer to newfeedItems, the list the adapter shows, and sets allitemloaded, which
 * then keeps the scroll listener and retry from asking again. isSwipe and allitemloaded are shared
 * by the refresh, retry, scroll and callback paths.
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
import in.quamenia.app.adapters.EventAdapter;
import in.quamenia.app.client.YouTubeClient;
import in.quamenia.app.client.YouTubeInterface;
import in.quamenia.app.dto.EventDTO;
import in.quamenia.app.utils.RetryInternetDialog;
import in.quamenia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Event list with the same load-more and retry flow as AwardFragment. Its request takes no paging
 * arguments, so its one answer holds all the events there are to show.
 */
public class EventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RetryInternetDialog.OnDialogFragmentClickListener {

    public static final String TAG = "EventsFragment";

    private YouTubeInterface apiService;
    private Retrofit retrofit;

    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Last answer received; replaced on each response and not the list the adapter shows.
     */
    private List<EventDTO> feedItems = new ArrayList<EventDTO>();
    /**
     * Rows on screen. The adapter is built over this list, so rows appear by appending here and
     * notifying.
     */
    private List<EventDTO> newfeedItems = new ArrayList<EventDTO>();
    private SwipeRefreshLayout swipeLayout;
    private EventAdapter adapter;
    /**
     * Adapter position of the last visible row, refreshed on every scroll.
     */
    private int lastVisible;
    /**
     * Set by every answer with a body, so afterwards neither the scroll listener nor a retry with
     * rows on screen sends a request. A refresh leaves it as is, and the firstTime path does not
     * check it.
     */
    private Boolean allitemloaded = false;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    private RetryInternetDialog retryInternetDialog;
    private FragmentManager fragmentManager;
    /**
     * True from a swipe refresh until an answer with rows arrives; a retry on an empty list then
     * skips the progress dialog.
     */
    private boolean isSwipe = false;
    private ProgressDialog progressDialog;

    public static EventsFragment newInstance() {
        return new EventsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating the layout for this fragment
        return inflater.inflate(R.layout.fragment_playlist, container, false);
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
        // Tablets switch to a two-column grid. The LinearLayoutManager cast in onScrolled still
        // holds, because GridLayoutManager extends it.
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
        fragmentManager = getActivity().getSupportFragmentManager();
        // RetryDialog
        retryInternetDialog = RetryInternetDialog.newInstance(this);
        // Back presses and outside taps cannot close the dialog; it closes through onRetryClicked.
        retryInternetDialog.setCancelable(false);
        // Loads right away with a progress dialog, or offers Retry when offline.
        if (Utils.checkInternetConnection(context)) {
            GetData("firstTime", "y");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // Fires when scrolling stops with the last row visible. For example, with 12 rows
                // a lastVisible of 11 meets 11 >= 12 - 1. An empty list never qualifies, because
                // visibleItemCount is 0.
                if (visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE && lastVisible >= totalItemCount - 1) {
                    if (Utils.checkInternetConnection(context)) {
                        // Every answer with a body sets allitemloaded, so this only asks while no
                        // answer has arrived yet.
                        if (!allitemloaded) {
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
     * Fetches all events in one call. type picks whether a new adapter is built (firstTime) or the
     * existing one is notified (loadMore), and a showprogress of "y" shows a progress dialog for
     * the call.
     */
    private void GetData(final String type, String showprogress) {

        Call<List<EventDTO>> call = apiService.getEvents();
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
                // An empty response ends paging and stops the spinner. Any other is shown whatever
                // its size and ends paging too: with no offset, a second request gives the same
                // events again.
                if (response.body().size() == 0) {
                    allitemloaded = true;
                    swipeLayout.setRefreshing(false);
                } else {
                    allitemloaded = true;
                    response.code();
                    feedItems = response.body();
                    swipeLayout.setRefreshing(false);
                    // Copied into newfeedItems rather than replacing it, because the adapter reads
                    // that list; a refresh empties it first, so reloads start from zero rows.
                    for (int i = 0; i < feedItems.size(); i++) {
                        newfeedItems.add(feedItems.get(i));
                    }
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;

                    if (type.equalsIgnoreCase("firstTime")) {
                        // A new adapter over the same newfeedItems list is set on each first-time
                        // answer, including after a refresh.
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
                // The dialog is shown only while the fragment is attached, since the callback can
                // arrive after it has left.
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
        if (Utils.checkInternetConnection(context)) {
            GetData("firstTime", "n");
        } else {
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Clears both given lists and notifies the adapter, so stale rows disappear before the new
     * answer arrives.
     */
    public void clearData(List<EventDTO> newfeedItems, List<EventDTO> feedItems, EventAdapter adapter) {
        feedItems.clear();
        newfeedItems.clear();
        adapter.notifyDataSetChanged(); // or notifyItemRangeRemoved
    }

    @Override
    public void onResume() {
        super.onResume();

        //Initiate focus
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Acting only on the key's release runs the switch once per press rather than on
                // both down and up. Returning true consumes Back, so the activity's own back
                // handling does not also run.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().setTitle("Latest VNM News");
                    Fragment details = new VideosFragment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    // Replaces whatever occupies sub_content_frame, this fragment included, with a
                    // new VideosFragment; no back-stack entry is added.
                    transaction.replace(R.id.sub_content_frame, details);
                    transaction.commit();
                    // go to main fragment
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onRetryClicked(RetryInternetDialog dialog) {
        // Dismissed first, so a still-offline check below can show it again.
        dialog.dismiss();
        if (Utils.checkInternetConnection(context)) {
            // With every event on screen there is nothing more to ask for; with none, it reloads
            // from scratch, using a progress dialog unless a swipe spinner is showing.
            if (newfeedItems.size() > 0) {
                if (!allitemloaded) {
                    GetData("loadMore", "n");
                }
            } else if (newfeedItems.size() == 0) {
                if (isSwipe) {
                    GetData("firstTime", "n");
                } else {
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

/*
 * Shows a paged, pull-to-refresh list of events fetched over Retrofit, five per request, and loads
 * the next page when scrolling stops at the bottom of the list. The first load runs once, when the
 * fragment is both visible to the user and has a view; either setUserVisibleHint or onViewCreated
 * may start it, depending on which comes second. Every successful page is appended to
 * newfeedItems, which the adapter shows, while offset and allitemloaded track how far the feed has
 * been read. A failed request or a missing connection opens a retry dialog, and onRetryClicked
 * decides from the current list whether to retry a first load or a later page.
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

public class GarbaQueenFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RetryInternetDialog.OnDialogFragmentClickListener {

    public static final String TAG = "GarbaQueenFragment";
    private LinearLayoutManager mLayoutManager ;
    private RecyclerView recyclerView;
    /**
     * Position of the last visible row, updated on every scroll event and read when scrolling
     * stops.
     */
    private int lastVisible;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * feedItems is only the latest response body, while newfeedItems collects every page and is
     * the list the adapter is built on, so pages are appended to it and never replace it.
     */
    private List<EventDTO> feedItems = new ArrayList<>();
    private List<EventDTO> newfeedItems = new ArrayList<>();
    private EventAdapter adapter;
    private Retrofit retrofit;
    /**
     * Once set, scroll-triggered page loads stop until a refresh resets it.
     */
    private Boolean allitemloaded = false;
    private int currentScrolState = RecyclerView.SCROLL_STATE_IDLE;
    private YouTubeInterface apiService;
    /**
     * True while a pull-to-refresh is pending, so a retry after an empty failed refresh runs
     * without the progress dialog.
     */
    private boolean isSwipe = false;
    private SwipeRefreshLayout swipeLayout;
    private FragmentManager fragmentManager;
    private RetryInternetDialog retryInternetDialog;
    /**
     * Starts at 0 and grows by VideoConstants.EVENTS_OFFSET per page: for a step E it goes 0, E,
     * 2E, and so on.
     */
    private int offset=0;
    private boolean isVisibleToUser;
    /**
     * Set by whichever of onViewCreated or setUserVisibleHint runs the first load, so it happens
     * only once.
     */
    private boolean isLoaded=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garba_queen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context=getActivity();

        recyclerView = (RecyclerView) view.findViewById(R.id.youtube_video_RV);
        recyclerView.setHasFixedSize(true);
        // The linear manager is replaced by a two-column grid on tablets; the cast in onScrolled
        // still works there because GridLayoutManager extends LinearLayoutManager.
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        if(Utils.isTablet(context)){
            GridLayoutManager manager = new GridLayoutManager(context, 2);
            manager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);
        }

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.video_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.green), getResources().getColor(R.color.bluenew));

        retrofit=YouTubeClient.getClient();
        apiService = retrofit.create(YouTubeInterface.class);

        fragmentManager=getFragmentManager();
        retryInternetDialog=RetryInternetDialog.newInstance(this);
        // Not cancelable, so leaving it requires the retry button and its callback.
        retryInternetDialog.setCancelable(false);

        // Covers the case where the visible hint arrived before the view existed and
        // setUserVisibleHint could not load.
        if(isVisibleToUser && !isLoaded){
            if(Utils.checkInternetConnection(context)){
                GetData("firstTime", "y");
            }
            else{
                retryInternetDialog.show(fragmentManager, "dialog");
            }
            isLoaded=true;
        }

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrolState = newState;
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // A page load is checked only when scrolling settles. Example: with 5 rows,
                // totalItemCount is 5, so a lastVisible of 4 meets 4 >= 4 and asks for the next
                // page.
                if (visibleItemCount > 0 && currentScrolState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (lastVisible >= totalItemCount - 1) {
                        if (Utils.checkInternetConnection(context)){
                            if (!allitemloaded) {
                                // The offset is advanced before the request; onFailure moves it
                                // back for a load-more.
                                offset=offset+VideoConstants.EVENTS_OFFSET;
                                GetData("loadMore","n");
                            }
                        }else{
                            retryInternetDialog.show(fragmentManager, "dialog");
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

            }
        });
    }

    private void GetData(final String type, String progressFlag){

        // Asks for 5 items starting at offset; the size checks in onResponse rely on this same
        // count of 5.
        Call<List<EventDTO>> call = apiService.getGarba(String.valueOf(5), String.valueOf(offset));
        // Only "y" shows the blocking dialog; refresh and load-more pass "n" and rely on the swipe
        // spinner or on nothing.
        if(progressFlag.equalsIgnoreCase("y")){
            progressDialog=Utils.showProgressDialog(context);
            if(progressDialog!=null){
                progressDialog.show();
            }
        }

        call.enqueue(new Callback<List<EventDTO>>(){
            @Override
            public void onResponse(Call<List<EventDTO>> call, Response<List<EventDTO>> response) {
                Utils.dismissProgressDialog(progressDialog);
                // error responses carry no body: they take the failure path
                if(response.body() == null){
                    onFailure(call, new HttpException(response));
                    return;
                }
                // An empty page, or one with fewer than 5 items, marks the feed as fully loaded
                // and stops further page loads (an empty one also stops the spinner). Exactly 5
                // leaves more to fetch. A body with more than 5 items is not added.
                if(response.body().size()==0){
                    allitemloaded=true;
                    swipeLayout.setRefreshing(false);
                }
                else if(response.body().size() <= 5 ){
                    if(response.body().size() < 5 ){
                        allitemloaded=true;
                    }
                    else if(response.body().size() == 5){
                        allitemloaded=false;
                    }


                    feedItems = response.body();
                    swipeLayout.setRefreshing(false);
                    // Items are copied into newfeedItems so the adapter's list keeps earlier
                    // pages.
                    for(int i=0;i<feedItems.size();i++){
                        newfeedItems.add(feedItems.get(i));
                    }

                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    // A first load or a refresh builds a new adapter over the shared list, and a
                    // load-more only redraws the existing adapter, so a load-more assumes a first
                    // load has already set one.
                    if(type.equalsIgnoreCase("firstTime")){
                        adapter=new EventAdapter(context,newfeedItems);
                        recyclerView.setAdapter(adapter);
                    }
                    else if(type.equalsIgnoreCase("loadMore")){
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<EventDTO>> call, Throwable t) {
                Utils.dismissProgressDialog(progressDialog);
                swipeLayout.setRefreshing(false);
                // The load-more advanced the offset before asking: undone, so Retry asks again.
                if(type.equalsIgnoreCase("loadMore")){
                    offset=offset-VideoConstants.EVENTS_OFFSET;
                }
                // Showing the dialog needs the fragment to still be attached, since the response
                // can arrive after it has left.
                if (isAdded()) retryInternetDialog.showForFailure(fragmentManager);
                Log.e("Eroor", String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public void onRefresh() {
        // Without an adapter no list has been shown yet, so there is nothing to clear.
        if(adapter != null){
            clearData(newfeedItems,feedItems,adapter);
        }
        isSwipe = true;
        // A refresh reads from the start again and re-allows paging before asking for the first
        // page.
        offset = 0;
        allitemloaded = false;
        if(Utils.checkInternetConnection(context)){
            GetData("firstTime", "n");
        }
        else{
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Empties both lists and tells the adapter to redraw with no rows.
     */
    public void clearData(List<EventDTO> newfeedItems, List<EventDTO> feedItems, EventAdapter adapter) {
        feedItems.clear();
        newfeedItems.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRetryClicked(RetryInternetDialog dialog) {
        dialog.dismiss();
        if(Utils.checkInternetConnection(context)){
            // With rows already shown, a retry counts as a load-more and moves the offset forward
            // again, since onFailure moved it back.
            if(newfeedItems.size()>0){
                offset=offset+VideoConstants.EVENTS_OFFSET;
                GetData("loadMore", "n");
            }
            else if(newfeedItems.size()==0){
                // With no rows, the retry is a first load, shown with the swipe spinner if a
                // refresh started it and with the progress dialog otherwise.
                if(isSwipe){
                    GetData("firstTime", "n");
                }
                else{
                    swipeLayout.setRefreshing(false);
                    isSwipe = false;
                    GetData("firstTime", "y");
                }
            }
        }
        else{
            retryInternetDialog.show(fragmentManager, "dialog");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // Loads only when the fragment is attached; if it has no view yet, onViewCreated does the
        // first load using the stored hint.
        if(isVisibleToUser && isAdded() && !isLoaded){
            if(Utils.checkInternetConnection(context)){
                GetData("firstTime", "y");
            }
            else{
                retryInternetDialog.show(fragmentManager, "dialog");
            }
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

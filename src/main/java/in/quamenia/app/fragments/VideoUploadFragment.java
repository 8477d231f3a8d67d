/*
 * Lists the signed-in user's videos whose upload flag is "Y" and opens a tapped one in an external
 * viewer. It loads the same way as VideoNotUploadFragment: onViewCreated or setUserVisibleHint
 * calls checkPermAndGetVideos, which checks storage permissions and then lets getAllVideos fill
 * videoList and a new adapter. A tap goes straight to playback through cardviewClicker, with no
 * options dialog and no check for an upload in progress.
 */
package in.quamenia.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import in.quamenia.app.R;
import in.quamenia.app.adapters.RecordingsAdapter;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.dto.VideoDTO;
import in.quamenia.app.utils.RecyclerItemClickListener;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoUploadFragment extends Fragment {

    //Android Widgets
    private RecyclerView recyclerView;
    private RecordingsAdapter adapter;
    private TextView noVidz;

    //others
    private UserInfoDTO userInfo;
    private Context context;
    private Activity activity;

    /**
     * getAllVideos replaces this with the database result, which may be null; the click handler
     * checks both null and empty before using a position.
     */
    private List<VideoDTO> videoList = new ArrayList<>();
    private DatabaseHandler db;
    /**
     * isLoaded keeps onViewCreated from loading twice; isVisibleToUser records the last visibility
     * hint in case it arrived before the view existed.
     */
    private boolean isVisibleToUser, isLoaded = false;
    public static final String TAG = "VideoUploadFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // context and activity both hold the host activity, and the later database, permission and
        // intent calls depend on them being set here.
        context = getActivity();
        activity = getActivity();

        db = new DatabaseHandler(context);
        //get user details
        userInfo = db.getUserDetails();

        recyclerView = (RecyclerView)view.findViewById(R.id.recycle);
        noVidz = (TextView)view.findViewById(R.id.noVid);
        noVidz.setVisibility(View.GONE);

        //check if from tablet and manage layout manager
        if(Utils.isTablet(context))
        {
            // Two-column vertical grid on tablets, single-column vertical list otherwise.
            GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);

        }
        else {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
        }

        // Runs the load that was put off when setUserVisibleHint came before the view was created.
        if(isVisibleToUser && isLoaded == false) {
            isLoaded = true;
            checkPermAndGetVideos();
        }

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        if (videoList != null && videoList.size() > 0) {
                            // Playback is offered only to an active signed-in user (email and
                            // active flag defined, flag "Y" ignoring case); anyone else gets the
                            // sign-in dialog.
                            if (userInfo != null && Utils.isDefined(userInfo.getEmailId())
                                    && Utils.isDefined(userInfo.getIsActive())
                                    && userInfo.getIsActive().equalsIgnoreCase("Y")) {
                                if (Utils.isDefined(userInfo.getUserId())) {

                                    cardviewClicker(position);
                                }

                            } else {
                                Utils.showSignInDialog(context);
                            }
                        }
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {

                    }
                })
        );
    }

    // to clear anything on a listview, list of object must be passed as argument
    public void clearData(List<VideoDTO> theList, RecordingsAdapter adapter) {
        // Clears the list the current adapter holds, in place, before getAllVideos swaps in a new
        // list.
        theList.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.isVisibleToUser = isVisibleToUser;
        // Reloads each time the page becomes visible while added, so the uploaded list stays
        // current after switching pages.
        if (isVisibleToUser && isAdded())
        {
            checkPermAndGetVideos();
            isLoaded = true;
        }
    }

    private void getAllVideos()
    {
        if(userInfo != null && Utils.isDefined(userInfo.getEmailId()) && Utils.isDefined(userInfo.getIsActive())
                && userInfo.getIsActive().equalsIgnoreCase("Y")) {

            if(adapter != null)
            {
                clearData(videoList, adapter);
            }

            // "Y" selects uploaded videos, the opposite of the "N" query in
            // VideoNotUploadFragment.
            videoList = db.getVideos(db.getUserID(), "Y");
            if (videoList != null && videoList.size() > 0)
            {
                recyclerView.setVisibility(View.VISIBLE);
                noVidz.setVisibility(View.GONE);
                adapter = new RecordingsAdapter(context, getActivity(), videoList);
                recyclerView.setAdapter(adapter);

            }
            else
            {
                // An empty or null result hides the list and shows the prompt text; the old
                // adapter remains attached with its list already cleared.
                recyclerView.setVisibility(View.GONE);
                noVidz.setVisibility(View.VISIBLE);
                noVidz.setText("This looks empty. Record a video or upload from your library and send your videos to VNM TV");
            }

        }
        else {
            Utils.showSignInDialog(context);
        }
    }

    public void checkPermAndGetVideos()
    {
        // From API 23 both storage permissions are checked at runtime; earlier versions load at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                getAllVideos();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                                .READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, VideoConstants.REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }else {
            getAllVideos();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked; both permissions are simply read again from their current
        // state.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                ) {

            getAllVideos();
        }else{
            // settings is false only when both permissions would show a rationale; then the in-app
            // dialog asks again, and otherwise the user is pointed to the system settings.
            boolean settings = !(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));

            if (settings) {
                Utils.promptSettings(context, "storage");
            } else {

                Utils.multiplePermsDialog(activity, context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        "storage");
            }
        }
    }

    public void cardviewClicker(final int position)
    {

        // position comes from the touch listener and indexes the list filled by the last
        // getAllVideos call.
        File myFile = new File(videoList.get(position).getVideoFilename());
        if(myFile.exists())
        {
            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);

            Uri contentUri = null;
            // From API 24 the file is shared through FileProvider under
            // "in.quamenia.app.provider"; on older versions a plain file URI is used.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For versions 7 and above the URI will be a content://
                contentUri = FileProvider.getUriForFile(context, "in.quamenia.app" + ".provider", myFile);
            }
            else
            {
                // For all lower versions, the file URI will work just fine
                contentUri = Uri.fromFile(myFile);
            }

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType;
            if (mimeTypeMap
                    .hasExtension(MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())))
                mimeType = mimeTypeMap.getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(contentUri.toString()));
            else
                mimeType = "*/*";

            myIntent.setDataAndType(contentUri, mimeType);
            // Gives the chosen viewer read access to the content URI.
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(myIntent);
        }
        else
        {
            // Shown when the stored path no longer points to a file on disk.
            Toast.makeText(context, "File does not exist", Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Lists the signed-in user's recordings whose upload flag is "N" and offers Play, Upload or Delete
 * for each one through a dialog. Loading starts from onViewCreated or setUserVisibleHint,
 * depending on which one sees the fragment visible once it can run. Both go through
 * checkPermAndGetVideos, which asks for storage permissions on API 23 and later before
 * getAllVideos queries the database. getAllVideos replaces videoList and adapter, and the click
 * and dialog handlers index into that same list by adapter position. The options dialog opens only
 * for an active signed-in user, and only while no upload is marked as running for that video.
 */
package in.quamenia.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import in.quamenia.app.utils.AlertDFragment;
import in.quamenia.app.utils.RecyclerItemClickListener;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoNotUploadFragment extends Fragment {

    //Android Widgets
    private RecyclerView recyclerView;
    /**
     * Stays null until a load finds at least one video, so getAllVideos clears through it only
     * when it exists.
     */
    private RecordingsAdapter adapter;
    private TextView noVidz;

    //others
    private UserInfoDTO userInfo;
    private Context context;
    private Activity activity;

    /**
     * getAllVideos replaces this with the database result, which may be null, so the click handler
     * checks for null as well as for an empty list.
     */
    private List<VideoDTO> videoList = new ArrayList<>();
    private DatabaseHandler db;
    /**
     * Only isLoaded has an explicit initialiser; isVisibleToUser starts false by default. isLoaded
     * stops onViewCreated from loading a second time, while setUserVisibleHint loads whenever it
     * sees the fragment visible and added.
     */
    private boolean isVisibleToUser, isLoaded = false;
    public static final String TAG = "VideoNotUploadFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same activity_videos layout as VideoUploadFragment, with a RecyclerView and an
        // empty-state TextView.
        return inflater.inflate(R.layout.activity_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // context and activity both hold the host activity; the database, dialog and permission
        // calls later in this class read these fields, so they rely on this method having run
        // first.
        context = getActivity();
        activity = getActivity();

        db = new DatabaseHandler(context);
        //get user details
        userInfo = db.getUserDetails();

        recyclerView = (RecyclerView)view.findViewById(R.id.recycle);
        noVidz = (TextView)view.findViewById(R.id.noVid);
        // The empty-state text stays hidden until a load finds no videos.
        noVidz.setVisibility(View.GONE);

        //check if from tablet and manage layout manager
        if(Utils.isTablet(context))
        {
            // Tablets get a two-column vertical grid; other devices get a single-column vertical
            // list.
            GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);

        }
        else {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
        }

        // setUserVisibleHint can arrive before the view exists, and then it only records the flag;
        // this branch performs that deferred first load once the views are bound.
        if(isVisibleToUser && isLoaded == false) {
            isLoaded = true;
            checkPermAndGetVideos();
        }

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        // Ignores taps while the list is null or empty, so the position lookups
                        // below have a list to index into.
                        if (videoList != null && videoList.size() > 0) {
                            // Same active-user test as getAllVideos: a non-null user with a
                            // defined email and an active flag equal to "Y", ignoring case. If it
                            // fails, a sign-in dialog appears instead of the options.
                            if (userInfo != null && Utils.isDefined(userInfo.getEmailId())
                                    && Utils.isDefined(userInfo.getIsActive())
                                    && userInfo.getIsActive().equalsIgnoreCase("Y")) {
                                if (Utils.isDefined(userInfo.getUserId())) {
                                    // A stored preference keyed by the video id marks an upload in
                                    // progress; while it is true, the options are withheld and a
                                    // toast explains why.
                                    boolean isRunning = Utils.getFromPrefs(context, videoList.get(position).getVideoId());
                                    if(isRunning == false) {
                                        View gifLoader = view.findViewById(R.id.gifLoader);
                                        // A visible gifLoader on the tapped card means a spinner
                                        // is showing there, so the tap does nothing until that
                                        // view is gone again.
                                        if (gifLoader.getVisibility() == View.GONE) {
                                            cardviewClicker(gifLoader, position);
                                        }
                                    } else
                                    {
                                        Toast.makeText(context, "This video is being uploaded to VNM TV. Please wait till upload completes",
                                                Toast.LENGTH_SHORT).show();
                                    }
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
        // Clears the list in place; this is the same object the current adapter holds, so the
        // adapter shows zero items before the list reference is replaced.
        theList.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Saved so that onViewCreated can start the load if the hint arrived before the view
        // existed.
        this.isVisibleToUser = isVisibleToUser;
        // Loads on every switch to visible while the fragment is added, so coming back to this
        // page refreshes the list.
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

            // "N" selects videos that are not yet uploaded, while VideoUploadFragment passes "Y".
            // The user id comes from db.getUserID() and not from userInfo.
            videoList = db.getVideos(db.getUserID(), "N");
            // When nothing is pending, the list is hidden and the message is shown; the previous
            // adapter stays attached, but its list was already cleared above.
            if (videoList != null && videoList.size() > 0)
            {
                recyclerView.setVisibility(View.VISIBLE);
                noVidz.setVisibility(View.GONE);
                // A new adapter is built on each successful load over the freshly fetched list,
                // and the click handlers use that same list.
                adapter = new RecordingsAdapter(context, getActivity(), videoList);
                recyclerView.setAdapter(adapter);

            }
            else
            {
                recyclerView.setVisibility(View.GONE);
                noVidz.setVisibility(View.VISIBLE);
                noVidz.setText("None of your videos are pending to be uploaded to VNM TV");
            }

        }
        else {
            Utils.showSignInDialog(context);
        }
    }

    public void checkPermAndGetVideos()
    {
        // Runtime permission checks apply only from API 23 (M); on earlier versions the load runs
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                getAllVideos();
            } else {
                // Passing the activity means the system sends the result to the host activity,
                // with the request code from VideoConstants.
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
        // Ignores requestCode and simply checks the current state of both permissions again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                ) {

            getAllVideos();
        }else{
            // settings is true unless both permissions would show a rationale. For example, READ
            // true and WRITE false gives !(true && false) = true, so the user is sent to the
            // settings prompt; both true gives false, so the in-app permissions dialog is shown.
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

    public void cardviewClicker(final View gifLoader, final int pos)
    {
        // The handler chooses an action by comparing the label at the chosen index of
        // OPTIONS_VIDEO_CLICK with "Play", "Upload" and "Delete", so those labels must match
        // exactly for any action to run.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("What would you like to do?");
        //list of items
        builder.setItems(VideoConstants.OPTIONS_VIDEO_CLICK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int itemIndex) {

                if(VideoConstants.OPTIONS_VIDEO_CLICK[itemIndex].equals("Play"))
                {
                    dialog.dismiss();
                    // pos is the adapter position captured when the card was tapped; videoList is
                    // read only once an option is chosen.
                    File myFile = new File(videoList.get(pos).getVideoFilename());
                    if(myFile.exists()) {
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);

                        Uri contentUri = null;
                        // From API 24 (N), a content URI is built through FileProvider with the
                        // authority "in.quamenia.app.provider", which must match a provider
                        // declared with that authority; older versions pass a plain file URI.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // For versions 7 and above the URI will be a content://
                            contentUri = FileProvider.getUriForFile(context, "in.quamenia.app" + ".provider", myFile);
                        } else {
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
                        // Lets the receiving viewer read the content URI.
                        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(myIntent);
                    }
                    else
                    {
                        Toast.makeText(context, "File does not exist", Toast.LENGTH_SHORT).show();
                    }
                }

                else if(VideoConstants.OPTIONS_VIDEO_CLICK[itemIndex].equals("Upload"))
                {
                    dialog.dismiss();

                    // Only videos still flagged "N" can start an upload; any other flag shows a
                    // message instead.
                    if (videoList.get(pos).getIsUploaded().equalsIgnoreCase("N")) {

                        // Above JELLY_BEAN (API 16), the video and its thumbnail must both exist
                        // on disk before the upload dialog opens; on older versions the dialog
                        // opens without that check.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            File thumbnailFile = new File(videoList.get(pos).getThumbnailFilename());
                            if (new File(videoList.get(pos).getVideoFilename()).exists() && thumbnailFile.exists()) {

                                // The upload dialog receives the file paths, title, user and the
                                // tapped card's gifLoader, and it is made non-cancelable after
                                // show().
                                AlertDFragment sFragment = new AlertDFragment(context, activity, "video",
                                        videoList.get(pos).getVideoFilename(), videoList.get(pos).getVideoTitle(),
                                        videoList.get(pos).getThumbnailFilename(), userInfo, gifLoader);
                                sFragment.show(activity.getFragmentManager(), "Alert Dialog Fragment");
                                sFragment.setCancelable(false);
                            } else {
                                Toast.makeText(context, "File does not exist", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            AlertDFragment sFragment = new AlertDFragment(context, activity, "video",
                                    videoList.get(pos).getVideoFilename(), videoList.get(pos).getVideoTitle(),
                                    videoList.get(pos).getThumbnailFilename(), userInfo, gifLoader);
                            sFragment.show(activity.getFragmentManager(), "Alert Dialog Fragment");
                            sFragment.setCancelable(false);
                        }
                    } else {
                        Utils.showMessage(context, "You have already uplaoded this video", "Sorry");
                    }
                }

                else if(VideoConstants.OPTIONS_VIDEO_CLICK[itemIndex].equals("Delete"))
                {
                    dialog.dismiss();

                    AlertDialog.Builder deleteAlert = new AlertDialog.Builder(context);
                    deleteAlert.setTitle("Delete");
                    deleteAlert.setMessage("Are you sure want to delete " + videoList.get(pos).getVideoTitle()+" ?");
                    deleteAlert.setPositiveButton("YES", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();

                            // Deletes the row by video id and user id. A result of 0 or -1 counts
                            // as failure, and then the disk and the list are left unchanged.
                            long numOfRowDeleted = db.deleteVideo(videoList.get(pos).getVideoId(), userInfo.getUserId());

                            if (numOfRowDeleted != 0 && numOfRowDeleted != -1) {

                                File file = new File(videoList.get(pos).getVideoFilename());
                                // Removes the whole parent directory of the video file, so any
                                // other files stored in that directory go too.
                                Utils.DeleteRecursive(new File(file.getAbsolutePath()).getParentFile());

                                //then remove the model from the list and notify adapter to update
                                videoList.remove(pos);
                                // The adapter wraps this same list, so removing the item and then
                                // notifying updates the visible grid.
                                adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                Toast.makeText(context, "Deleting failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    deleteAlert.setNegativeButton("NO", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = deleteAlert.create();
                    alert.show();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}

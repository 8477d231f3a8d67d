/*
 * Shows the signed-in user's saved images from the local database in a list, with one column on
 * phones and two on tablets, and opens a tapped image in an external viewer. Loading starts from
 * setUserVisibleHint, or from onViewCreated if the page was already visible when its view
 * appeared. Both paths go through checkPermAndGetImages, which on Android 6.0 and later first asks
 * for storage read and write permission, and onRequestPermissionsResult resumes the load once both
 * are granted. getAllImages replaces imageList, which the click handler indexes by adapter
 * position.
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
import android.support.annotation.Nullable;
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
import in.quamenia.app.adapters.ClicksAdapter;
import in.quamenia.app.adapters.RecordingsAdapter;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.ImageDTO;
import in.quamenia.app.dto.UserInfoDTO;
import in.quamenia.app.dto.VideoDTO;
import in.quamenia.app.utils.RecyclerItemClickListener;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageUploadFragment extends Fragment {
    public static final String TAG = ImageUploadFragment.class.getSimpleName();
    /**
     * isLoaded only guards the load in onViewCreated. setUserVisibleHint loads on every visible
     * hint once attached and then sets isLoaded, so a later onViewCreated does not load a second
     * time.
     */
    private boolean isVisibleToUser, isLoaded=false;
    private Context context;
    private UserInfoDTO userInfo;
    private DatabaseHandler db;
    /**
     * Replaced wholesale by getAllImages. Positions from the click listener index into it, so it
     * must be the same list the current adapter was built from.
     */
    private List<ImageDTO> imageList = new ArrayList<>();
    private TextView noVidz;
    private RecyclerView recycle;
    private Activity activity;
    private ClicksAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // context and activity are the same host activity and are set only here, so the permission
        // and load methods need onViewCreated to have run first.
        context = getActivity();
        activity =getActivity();

        db = new DatabaseHandler(context);
        userInfo = db.getUserDetails();

        recycle = (RecyclerView) view.findViewById(R.id.recycle);
        noVidz = (TextView) view.findViewById(R.id.noVid);
        noVidz.setVisibility(View.GONE);
        // two columns on tablets, one column otherwise
        if (Utils.isTablet(context)) {
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recycle.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recycle.setLayoutManager(layoutManager);
        }

        // Covers the case where the visible hint arrived before the view existed.
        if (isVisibleToUser && !isLoaded) {
            isLoaded = true;
            checkPermAndGetImages();
        }

        recycle.addOnItemTouchListener(new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap opens the file only when the list is non-empty and the user has an email,
                // is active ("Y" in any case) and has a user id. An active user without an id gets
                // no response; anyone else gets the sign-in dialog.
                if (imageList!=null && imageList.size()>0) {
                    if (userInfo != null && Utils.isDefined(userInfo.getEmailId()) && Utils.isDefined(userInfo.getIsActive()) && userInfo.getIsActive().equalsIgnoreCase("Y")) {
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


        }));
    }

    /**
     * Empties the passed list and tells the passed adapter to redraw, which affects the screen
     * only if that adapter is bound to that same list.
     */
    public void clearData( List<VideoDTO> newfeedItems ,RecordingsAdapter adapter) {
        newfeedItems.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // There is no isLoaded check here, so each switch to this page after attachment re-runs
        // the permission check and the reload, which rebuilds the adapter.
        if (isVisibleToUser && isAdded()) {
            //Start Loading
            checkPermAndGetImages();
            isLoaded = true;
        }
    }

    public void checkPermAndGetImages(){
        // Runtime permissions exist only from Android 6.0 (API 23). Older versions grant them at
        // install time, so the load goes straight ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                getAllImages();
            } else {
                // The answer arrives in onRequestPermissionsResult; until then nothing is loaded.
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, VideoConstants.REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }else {
            getAllImages();
        }
    }

    private void getAllImages(){
        // Same sign-in rule as the click handler, so a signed-out user sees the sign-in dialog
        // instead of the list.
        if (userInfo != null && Utils.isDefined(userInfo.getEmailId()) && Utils.isDefined(userInfo.getIsActive()) && userInfo.getIsActive().equalsIgnoreCase("Y")) {
            imageList = db.getImages(userInfo.getUserId(),"Y");
            // A null result from the database is treated like an empty one and shows the
            // empty-state text.
            if (imageList!=null && imageList.size()>0){
                recycle.setVisibility(View.VISIBLE);
                noVidz.setVisibility(View.GONE);
                // Each load builds a fresh adapter over the new list.
                adapter = new ClicksAdapter(context, activity, imageList);
                recycle.setAdapter(adapter);
            }
            else {
                recycle.setVisibility(View.GONE);
                noVidz.setVisibility(View.VISIBLE);
                noVidz.setText("This looks empty. Click a pic or upload from your library and send your clicks to VNM TV");
            }
        } else {
            Utils.showSignInDialog(context);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is not checked. The outcome is judged from the current state of both
        // permissions, so any result delivered here triggers the load when both are granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.
                checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            getAllImages();

        } else {
            // The rationale dialog is offered only when the system says a rationale should be
            // shown for both permissions. If either says no, as after a permanent denial, the user
            // is sent to the settings prompt instead.
            boolean showRationale = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationale = true;
            }

            if (!showRationale) {
                Utils.promptSettings(context, "storage");
            } else {
                Utils.multiplePermsDialog(activity, context, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, "storage");
            }
        }
    }

    public void cardviewClicker(int position) {
        // The stored filename is used as a filesystem path, so a file removed since it was saved
        // gets the toast below.
        File file = new File(imageList.get(position).getImageFilename());
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(context, "in.quamenia.app.provider", file);
            } else {
                data = Uri.fromFile(file);
            }
            // Lets the receiving viewer read the content URI without holding storage permission
            // itself.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String url = data.toString();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(url))
                    ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
                    : "*/*";
            intent.setDataAndType(data, type);
            startActivity(intent);
        } else {
            Toast.makeText(context, "File does not exist", Toast.LENGTH_SHORT).show();
        }

    }
}

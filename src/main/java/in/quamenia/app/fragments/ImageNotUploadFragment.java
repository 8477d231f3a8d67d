/*
 * Lists the signed-in user's locally stored images that are still marked as not uploaded, reading
 * them from DatabaseHandler once storage permissions are granted. Tapping a row opens a menu to
 * view the file in another app, to upload it through AlertDFragment, or to delete it from the
 * database and from storage. Loading starts from setUserVisibleHint each time the fragment becomes
 * visible while attached, or from onViewCreated when the hint arrived before the view. On Android
 * M and later, loading goes through checkPermAndGetImages, and onRequestPermissionsResult
 * re-checks the permissions and either loads the images or sends the user to a rationale dialog or
 * to settings. The user record is read once in onViewCreated and gates loading, tapping and
 * deletion.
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
import android.support.annotation.NonNull;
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
import in.quamenia.app.utils.AlertDFragment;
import in.quamenia.app.utils.RecyclerItemClickListener;
import in.quamenia.app.utils.Utils;
import in.quamenia.app.utils.VideoConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageNotUploadFragment extends Fragment {

    public static final String TAG = "ImageNotUploadFragment";
    private TextView noVidz;
    private RecyclerView recycle;
    /**
     * The same handler serves user lookup, the image query and row deletion.
     */
    private DatabaseHandler db;
    private List<ImageDTO> imageList = new ArrayList<>();
    private ClicksAdapter adapter;
    private Context context;
    private Activity activity;
    private boolean isVisibleToUser;
    private boolean isLoaded=false;
    /**
     * Read once when the view is created, so a sign-in that happens later is not seen until the
     * view is rebuilt.
     */
    private UserInfoDTO userInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_videos,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context=getActivity();
        activity = getActivity();
        db = new DatabaseHandler(context);

        userInfo = db.getUserDetails();

        recycle = (RecyclerView)view.findViewById(R.id.recycle);

        noVidz = (TextView)view.findViewById(R.id.noVid);
        // Hidden at first; getAllImages shows it only when no pending images are found.
        noVidz.setVisibility(View.GONE);

        if(Utils.isTablet(context)){
            GridLayoutManager manager = new GridLayoutManager(context, 2);
            manager.setOrientation(GridLayoutManager.VERTICAL);
            recycle.setLayoutManager(manager);
        }
        else{
            LinearLayoutManager manager = new LinearLayoutManager(context);
            manager.setOrientation(GridLayoutManager.VERTICAL);
            recycle.setLayoutManager(manager);
        }

        // Covers a visibility hint that came before the view existed; isLoaded marks that this
        // first load has run.
        if(isVisibleToUser && !isLoaded){
            isLoaded=true;
            checkPermAndGetImages();
        }

        recycle.addOnItemTouchListener(new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The list may be empty or replaced, so a tap does nothing unless rows are loaded.
                if(imageList != null && imageList.size()>0){
                    // Only an active user with an email and a user id may act on a row; any other
                    // user gets the sign-in dialog.
                    if(userInfo!=null && Utils.isDefined(userInfo.getEmailId()) && Utils.isDefined(userInfo.getIsActive()) && userInfo.getIsActive().equalsIgnoreCase("Y")){
                        if(Utils.isDefined(userInfo.getUserId())){
                            // check if that image is uploading
                            if(!Utils.getFromPrefs(context, "image_" + imageList.get(position).getImageId())){
                                View gifLoader = view.findViewById(R.id.gifLoader);
                                // The menu opens only while the row's loader view is hidden.
                                if(gifLoader.getVisibility()==View.GONE){
                                    cardviewClicker(gifLoader, position);
                                }
                            }
                            else{
                                Toast.makeText(context, "This image is being uploaded to VNM TV. Please wait till upload completes", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else{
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
     * Empties the given list and has the given adapter redraw.
     */
    public void clearData(List<VideoDTO> feedItems, RecordingsAdapter adapter) {
        feedItems.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // Unlike onViewCreated, this does not check isLoaded, so the images are loaded again each
        // time the fragment becomes visible while attached.
        if(isVisibleToUser && isAdded()){
            checkPermAndGetImages();
            isLoaded=true;
        }
    }

    public void checkPermAndGetImages(){
        // On M and later, both read and write storage must be granted; if either is missing, both
        // are requested together and the result comes back through onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED){
                getAllImages();
            }
            else{
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, VideoConstants.REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }
        else{
            // Before M, permissions are granted at install time, so the images load directly.
            getAllImages();
        }
    }

    private void getAllImages(){
        if(userInfo!=null && Utils.isDefined(userInfo.getEmailId()) && Utils.isDefined(userInfo.getIsActive()) && userInfo.getIsActive().equalsIgnoreCase("Y")){
            // "N" picks the user's images not yet uploaded; a null or empty result shows the
            // empty-state text in place of the list.
            imageList=db.getImages(userInfo.getUserId(), "N");
            if(imageList != null && imageList.size()>0){
                recycle.setVisibility(View.VISIBLE);
                noVidz.setVisibility(View.GONE);
                // A new adapter is built over the freshly read list on every load, so removals in
                // cardviewClicker change this same list.
                adapter = new ClicksAdapter(context, activity, imageList);
                recycle.setAdapter(adapter);//setting the adapter
            }else{
                recycle.setVisibility(View.GONE);
                noVidz.setVisibility(View.VISIBLE);
                noVidz.setText("None of your clicks are pending to be uploaded to VNM TV.");
            }
        }
        else{
            Utils.showSignInDialog(context);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permissions are checked again rather than reading requestCode or grantResults, so
        // any result leads to loading once both are granted.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED){
            getAllImages();
        }
        else{
            // The rationale path needs both permissions to allow a rationale; if either returns
            // false, the user is sent to the settings prompt.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            showRationale &= ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (!showRationale) {
                Utils.promptSettings(context, "storage");
            } else {
                Utils.multiplePermsDialog(activity, context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, "storage");
            }
        }
    }

    /**
     * The menu items are matched by their label text. gifLoader is the row's loader view, handed to
     * the upload dialog so it can reflect progress.
     */
    public void cardviewClicker(final View gifLoader, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("What would you like to do?");
        builder.setItems(VideoConstants.OPTIONS_IMAGE_CLICK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen item is compared to fixed labels, so the labels in
                // VideoConstants.OPTIONS_IMAGE_CLICK must read exactly "View", "Upload" and
                // "Delete".
                if(VideoConstants.OPTIONS_IMAGE_CLICK[which].equals("View")){
                    dialog.dismiss();
                    File file = new File(imageList.get(position).getImageFilename());
                    if(file.exists()){
                        Uri imageUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(
                                    context,
                                    "in.quamenia.app.provider",
                                    file);
                        }
                        else{
                            imageUri = Uri.fromFile(file);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Grants the viewing app read access to the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        // Falls back to a wildcard type when the extension taken from the URI
                        // string is unknown to MimeTypeMap.
                        String mimeType = "*/*";
                        String extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
                        if (myMime.hasExtension(extension)) {
                            mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl((imageUri.toString())));
                        }
                        intent.setDataAndType(imageUri, mimeType);

                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(context, "File does not exist", Toast.LENGTH_SHORT).show();
                    }
                }

                if(VideoConstants.OPTIONS_IMAGE_CLICK[which].equals("Upload")){
                    dialog.dismiss();
                    // Only images still marked "N" may be uploaded; others show a message.
                    if(imageList.get(position).getIsUploaded().equalsIgnoreCase("N")){
                        // Above Jelly Bean the file must exist before the upload dialog opens; on
                        // older versions the dialog opens without that check.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            File f = new File(imageList.get(position).getImageFilename());
                            if (f.exists()) {
                                // The row's loader view goes to the upload dialog along with the
                                // title, file path and user.
                                AlertDFragment frag =  new AlertDFragment(context, activity, "image", null, imageList.get(position).getImageTitle(), imageList.get(position).getImageFilename(), userInfo, gifLoader);
                                frag.show(activity.getFragmentManager(), "Alert Dialog Fragment");
                                frag.setCancelable(false);
                            }
                            else {
                                Toast.makeText(context, "File does not exist", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            AlertDFragment frag =  new AlertDFragment(context, activity, "image", null, imageList.get(position).getImageTitle(), imageList.get(position).getImageFilename(), userInfo, gifLoader);
                            frag.show(activity.getFragmentManager(), "Alert Dialog Fragment");
                            frag.setCancelable(false);
                        }
                    }
                    else {
                        Utils.showMessage(context, "You have already uplaoded this image", "Sorry");
                    }
                }

                if(VideoConstants.OPTIONS_IMAGE_CLICK[which].equals("Delete")){
                    dialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Delete");
                    builder.setMessage("Are you sure want to delete " + imageList.get(position).getImageTitle() + " ?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            long rowVal = db.deleteImage(imageList.get(position).getImageId(), userInfo.getUserId());
                            // deleteImage's count must be neither 0 nor -1 for the delete to count
                            // as done; otherwise the row and file stay.
                            if(rowVal != 0 && rowVal != -1){
                                File imageFile = new File(imageList.get(position).getImageFilename());
                                // The absolute path gives a bare file name such as "img.jpg" a
                                // parent directory, so getParentFile is not null. For
                                // "/x/y/img.jpg", the directory "/x/y" is what goes to
                                // Utils.DeleteRecursive.
                                File absoluteImageFile = new File(imageFile.getAbsolutePath());
                                Utils.DeleteRecursive(absoluteImageFile.getParentFile());
                                // Removing by position after the delete keeps the list and adapter
                                // in step with the database.
                                imageList.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                            else{
                                Toast.makeText(context, "Deleting failed", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        builder.create().show();
    }
}

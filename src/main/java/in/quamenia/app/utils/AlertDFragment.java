/*
 * Asks the user for a description and starts a background video or image upload with it. The
 * constructor supplies the type, paths, title, user and view. After a rebuild, onCreate restores
 * type, paths and title from the array onSaveInstanceState wrote, and reloads the user from
 * DatabaseHandler. Online, Upload calls Utils.uploadVideo or uploadImage and records a preference
 * key that UploadReceiver later removes. Offline, it shows a RetryDialog whose Retry calls
 * onRetryClicked, which repeats those steps with the saved description.
 */
package in.quamenia.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import in.quamenia.app.R;
import in.quamenia.app.dao.DatabaseHandler;
import in.quamenia.app.dto.UserInfoDTO;

public class AlertDFragment extends DialogFragment implements
		RetryDialog.OnDialogFragmentClickListener {
	String videopath;
	Activity activity;
	String type;
	String imagepath;
	String desc;
	String title;
	Context context;
	View view, popupView;
	UserInfoDTO signInInfoDTO;
	DatabaseHandler db;
	private FragmentManager fragmentManager;
	private RetryDialog retryInternetDialog;

	/**
	 * The database handler is built here, and again in onCreate after a rebuild, so db is set on
	 * both paths.
	 */
	public AlertDFragment(Context context, Activity activity, String type,
			String videopath, String title, String imagepath,
			UserInfoDTO signInInfoDTO, View view) {
		this.videopath = videopath;
		this.activity = activity;
		this.type = type;
		this.imagepath = imagepath;
		this.title = title;
		this.context = context;
		this.signInInfoDTO = signInInfoDTO;
		this.view = view;
		this.db = new DatabaseHandler(context);

	}

	/**
	 * The framework rebuilds a showing dialog with this after a rotation or a restored process;
	 * onCreate then takes the upload's values back from the saved state.
	 */
	public AlertDFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Context is null here only when it was never set, as with the no-argument constructor.
		// The fields then come back from the saved array by position, and both context and
		// activity become the host activity.
		if (context == null) {
			String[] upload = savedInstanceState.getStringArray("upload");
			type = upload[0];
			videopath = upload[1];
			title = upload[2];
			imagepath = upload[3];
			context = activity = getActivity();
			db = new DatabaseHandler(context);
			signInInfoDTO = db.getUserDetails();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This order must match the indices read in onCreate: type, videopath, title, imagepath.
		// desc and view are not saved.
		outState.putStringArray("upload", new String[]{type, videopath, title, imagepath});
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater li = LayoutInflater.from(context);
		popupView = li.inflate(R.layout.dialog_item, null, false);
		final EditText descText = (EditText) popupView
				.findViewById(R.id.descText);
		final Button upload = (Button) popupView.findViewById(R.id.btnUpload);
		Button cancel = (Button) popupView.findViewById(R.id.btnCancel);
		// The upload button starts inert. The watcher below turns it on after any edit, even one
		// that empties the field, so onClick checks the description again.
		upload.setClickable(false);
		fragmentManager = activity.getFragmentManager();
		// One retry dialog is prepared per dialog build, with this fragment as its listener,
		// passed as a Parcelable.
		retryInternetDialog = RetryDialog.newInstance(this);
		retryInternetDialog.setCancelable(false);

		descText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				upload.setClickable(false);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				upload.setClickable(true);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// desc is kept in a field so onRetryClicked can send the same text after this
				// dialog is gone.
				desc = descText.getText().toString();
				if (Utils.isDefined(desc)) {
					// The dialog closes before the connection check, so in the offline case only
					// the retry dialog stays on screen.
					dismiss();
					if (Utils.checkInternetConnection(context)) {
						// type is compared ignoring case. Any value other than video or image
						// closes the dialog without uploading.
						if (type.equalsIgnoreCase("video")) {
							Utils.uploadVideo(context, videopath, imagepath,
									signInInfoDTO.getUserId(), desc, AlertDFragment.this.view);
							String key = db.getVideoId(videopath);
							// The key is the video's database id. It is written only if absent,
							// and UploadReceiver deletes it when the upload reports back.
							if (!Utils.keyAlreadyInPrefs(context, key)) {
								Utils.putInPrefs(context, key, true);
							}
							Utils.showMessage(context,
									"Uploading video in background, "
											+ "in the meantime checkout the some news.",
									"Upload Started");
						}else if (type.equalsIgnoreCase("image")) {
							Utils.uploadImage(context, imagepath, signInInfoDTO
									.getUserId(), desc, AlertDFragment.this.view);
							// "image_" keeps a picture's key apart from the video with the same id.
							String key = "image_" + db.getImageId(imagepath);
							if (!Utils.keyAlreadyInPrefs(context, key)) {
								Utils.putInPrefs(context, key, true);
							}
							Utils.showMessage(context,
									"Uploading image in background, "
											+ "in the meantime checkout some news.",
									"Upload Started");
						}
					} else {
						// Retry in this dialog calls onRetryClicked on this fragment.
						retryInternetDialog.show(fragmentManager, "dialog");
					}
				} else {
					// A description that Utils.isDefined rejects keeps the dialog open and shows a
					// Snackbar inside it.
					Snackbar.make(popupView.findViewById(R.id.dialogLayout), "Please enter description",
							Snackbar.LENGTH_LONG)
							.setAction("Action", null).show();
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// The title comes from the constructor or from restored state, and the inflated layout
		// supplies the only buttons.
		return new AlertDialog.Builder(getActivity()).setTitle(title).setView(
				popupView).create();

	}

	@Override
	public void onRetryClicked(RetryDialog dialog) {
		// Runs the same upload as onClick, using the stored desc and view. If no description was
		// stored, nothing happens even when online.
		if (Utils.checkInternetConnection(context)) {
			if (Utils.isDefined(desc)) {
				if (type.equalsIgnoreCase("video")) {
					Utils.uploadVideo(context, videopath, imagepath,
							signInInfoDTO.getUserId(), desc, view);
					String key = db.getVideoId(videopath);
					if (!Utils.keyAlreadyInPrefs(context, key)) {
						Utils.putInPrefs(context, key, true);
					}
					Utils.showMessage(context,
							"Uploading video in background, "
									+ "in the meantime checkout the some news.",
							"Upload Started");
				} else if (type.equalsIgnoreCase("image")) {
					Utils.uploadImage(context, imagepath, signInInfoDTO
							.getUserId(), desc, view);
					String key = "image_" + db.getImageId(imagepath);
					if (!Utils.keyAlreadyInPrefs(context, key)) {
						Utils.putInPrefs(context, key, true);
					}
					Utils.showMessage(context,
							"Uploading image in background, "
									+ "in the meantime checkout some news.",
							"Upload Started");
				}
			}
		} else {
			// Still offline: a new RetryDialog is shown under the same tag, with this fragment
			// again as listener.
			retryInternetDialog = RetryDialog.newInstance(this);
			retryInternetDialog.setCancelable(false);
			retryInternetDialog.show(fragmentManager, "dialog");
		}
	}

	/**
	 * These satisfy Parcelable, which the retry listener type extends. Nothing is written to the
	 * parcel.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {

	}
}

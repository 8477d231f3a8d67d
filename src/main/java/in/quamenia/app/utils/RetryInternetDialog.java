package in.quamenia.app.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Support-library counterpart of RetryDialog with the same "No Internet" prompt and Retry
 * callback.
 */
public class RetryInternetDialog extends DialogFragment {
	public static interface OnDialogFragmentClickListener extends Parcelable {
		void onRetryClicked(RetryInternetDialog dialog);
	}


	public OnDialogFragmentClickListener callbackListener;

	public static RetryInternetDialog newInstance(OnDialogFragmentClickListener listener) {
		RetryInternetDialog retryDialogFragment = new RetryInternetDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("dialogInterface", listener);
		retryDialogFragment.setArguments(bundle);
		return retryDialogFragment;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The listener is read back from the arguments each time the dialog is built.
		this.callbackListener = (OnDialogFragmentClickListener) getArguments().getParcelable("dialogInterface");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("No Internet")
				.setMessage("Please connect to internet to continue.");
		builder
				.setCancelable(false)
				.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pressing Retry dismisses this dialog as well. The listener decides
						// whether to show another one.
						callbackListener.onRetryClicked(RetryInternetDialog.this);
					}
				});
		return builder.create();
	}

	/**
	 * Shows the dialog for a failed request. Its answer may come after the screen has saved its
	 * state, where show() throws, or while this dialog is already up, where a second show() throws:
	 * the dialog is added at once allowing state loss, so it shows when the screen comes back, and
	 * only once. A screen that is gone gets none.
	 */
	public void showForFailure(FragmentManager manager) {
		if (!isAdded() && !manager.isDestroyed())
			manager.beginTransaction().add(this, "dialog").commitNowAllowingStateLoss();
	}
}

/*
 * Shows a non-cancelable "No Internet" alert whose Retry button calls the listener passed to
 * newInstance. The listener travels in the fragment arguments as a Parcelable, and onCreateDialog
 * reads it back before the button can fire.
 */
package in.quamenia.app.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;

public class RetryDialog extends DialogFragment {
	private OnDialogFragmentClickListener callbackListener;

	public static RetryDialog newInstance(OnDialogFragmentClickListener listener) {
		RetryDialog retryDialogFragment = new RetryDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("dialogInterface", listener);
		retryDialogFragment.setArguments(bundle);
		return retryDialogFragment;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.callbackListener = (OnDialogFragmentClickListener) getArguments()
				.getParcelable("dialogInterface");
		return new AlertDialog.Builder(getActivity())
				.setTitle("No Internet")
				.setMessage("Please connect to internet to continue.")
				.setCancelable(false)
				.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								callbackListener.onRetryClicked(RetryDialog.this);
							}
						}).create();
	}

	/**
	 * The listener extends Parcelable so that newInstance can store it in the arguments bundle.
	 */
	public interface OnDialogFragmentClickListener extends Parcelable {
		void onRetryClicked(RetryDialog dialog);
	}

	/**
	 * As RetryInternetDialog.showForFailure: once, and also after the screen has saved its state.
	 * The caller leaves out a finishing screen.
	 */
	public void showForFailure(FragmentManager manager) {
		if (!isAdded()) {
			manager.beginTransaction().add(this, "dialog").commitAllowingStateLoss();
			// This runs the queued add at once, so isAdded turns true right away and a second call
			// shows nothing more.
			manager.executePendingTransactions();
		}
	}
}

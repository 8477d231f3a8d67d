/*
 * Opened from an upload notification, it passes the message extra and the intent's action to
 * Utils.showSuccessMessage, but only when from_notification is true; a missing flag reads as
 * false. Back finishes it.
 */
package in.quamenia.app.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.quamenia.app.R;

public class NotifyActivityHandler extends AppCompatActivity {
	public static final String PERFORM_NOTIFICATION_BUTTON = "perform_notification_button";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_handler);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean from_notification = extras.getBoolean("from_notification");
			if (from_notification) {
				String action = getIntent().getAction();
				extras.getInt("status");
				String msg = extras.getString("message");
				Utils.showSuccessMessage(this, msg, action);

			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}

// Stand-in for the YouTube Android Player API's YouTubeInitializationResult; the real one is not served here.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Why a player could not be initialized. The YouTube app being missing or disabled can be put
 * right by the user; a missing developer key cannot.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_DISABLED,
    DEVELOPER_KEY_INVALID;

    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_DISABLED;
    }

    /**
     * A dialog whose button opens the screen that puts the error right (the store page of the
     * YouTube app, or its settings page) with startActivityForResult(requestCode), so the caller
     * can retry in onActivityResult.
     */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("YouTube");
        if (this == SERVICE_MISSING) {
            builder.setMessage("This video needs the YouTube app, which is not installed.");
        } else if (this == SERVICE_DISABLED) {
            builder.setMessage("This video needs the YouTube app, which is disabled.");
        } else {
            builder.setMessage("The player could not be started.");
        }
        if (isUserRecoverableError()) {
            builder.setPositiveButton(this == SERVICE_MISSING ? "Get YouTube" : "Enable YouTube",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            if (YouTubeInitializationResult.this == SERVICE_MISSING) {
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + YOUTUBE_PACKAGE));
                            } else {
                                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", YOUTUBE_PACKAGE, null));
                            }
                            activity.startActivityForResult(intent, requestCode);
                        }
                    });
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}

// Stand-in for the YouTube Android Player API's YouTubePlayerView; the real one is not served here.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The player's screen. No video is decoded here: the view shows the player's state as text,
 * "Cued: <video id>" once a video is cued, and carries the same text as its content description.
 */
public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
        show("YouTube player");
    }

    /**
     * Checks the YouTube app and the key, then reports on the main thread: failure with the
     * reason, or success with a player bound to this view.
     */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubeInitializationResult error = check(developerKey);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    show("Player error: " + error);
                    listener.onInitializationFailure(YouTubePlayerView.this, error);
                } else {
                    show("Player ready");
                    listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
                }
            }
        });
    }

    private YouTubeInitializationResult check(String developerKey) {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(YouTubeInitializationResult.YOUTUBE_PACKAGE, 0);
            if (info.applicationInfo != null && !info.applicationInfo.enabled) {
                return YouTubeInitializationResult.SERVICE_DISABLED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return YouTubeInitializationResult.SERVICE_MISSING;
        }
        if (developerKey == null || developerKey.trim().length() == 0) {
            return YouTubeInitializationResult.DEVELOPER_KEY_INVALID;
        }
        return null;
    }

    private void show(String state) {
        setText(state);
        setContentDescription(state);
    }

    private class Player implements YouTubePlayer {
        @Override
        public void cueVideo(String videoId) {
            show("Cued: " + videoId);
        }
    }
}

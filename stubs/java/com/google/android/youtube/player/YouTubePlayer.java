// Stand-in for the YouTube Android Player API's YouTubePlayer; the real one is not served here.
package com.google.android.youtube.player;

/**
 * A player handed out by a Provider once it is initialized.
 */
public interface YouTubePlayer {

    /** Loads the video's thumbnail and waits, without starting playback. */
    void cueVideo(String videoId);

    /** A view or fragment that can create a player. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /** Told, on the main thread, whether a Provider's initialize succeeded. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}

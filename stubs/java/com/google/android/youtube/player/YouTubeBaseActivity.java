// Stand-in for the YouTube Android Player API's YouTubeBaseActivity; the real one is not served here.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * The activity type that hosts a YouTubePlayerView. The stand-in player needs nothing from its
 * host, so this is a plain Activity.
 */
public class YouTubeBaseActivity extends Activity {
}

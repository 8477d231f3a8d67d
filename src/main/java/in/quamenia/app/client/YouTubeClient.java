package in.quamenia.app.client;

import android.os.Handler;
import android.os.Looper;

import in.quamenia.app.utils.VideoConstants;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the two Retrofit clients that YouTubeInterface is created from. getClient() talks to the
 * YouTube Data API (its paths start with youtube/v3/), getRetrofit() to the app's web services.
 * Each client is built once and then shared by every screen.
 */
public class YouTubeClient {

    private static final String YOUTUBE_BASE_URL = "https://www.googleapis.com/";

    private static Retrofit client;
    private static Retrofit retrofit;

    /**
     * Callbacks are posted to the main looper, so onResponse and onFailure may touch views, as
     * Retrofit does by default on Android. The looper is looked up at each post.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static synchronized Retrofit getClient() {
        if (client == null) {
            client = new Retrofit.Builder()
                    .baseUrl(YOUTUBE_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MAIN_THREAD)
                    .build();
        }
        return client;
    }

    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(VideoConstants.WEB_SERVICE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MAIN_THREAD)
                    .build();
        }
        return retrofit;
    }
}

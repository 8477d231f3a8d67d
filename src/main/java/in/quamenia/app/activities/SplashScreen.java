package in.quamenia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import in.quamenia.app.R;

/**
 * Full-screen splash that opens MainActivity after three seconds.
 */
public class SplashScreen extends AppCompatActivity{
    private Context context ;
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        context=SplashScreen.this;



        createAndStartThread();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Back or Home during the delay: MainActivity is not opened behind the user's back.
        thread.interrupt();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the splash after Home: the delay starts again.
        createAndStartThread();
    }


    private void gotoMain(String user_id) {

        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);

        // finish removes the splash, so Back from MainActivity does not return to it.
        finish();
    }

    private void createAndStartThread() {

        // Sleeps on a separate thread so the UI thread is not blocked during the delay.
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        sleep(3000);

                        gotoMain("");

                    } catch (InterruptedException e) {
                        // Interrupted by onStop: gotoMain is skipped, and onRestart starts a new
                        // delay if the splash is shown again.
                        e.printStackTrace();
                    }
                } finally {

                }
            }
        };
        thread.start();
    }
}

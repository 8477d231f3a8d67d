/*
 * Shows one event's HTML in a WebView, taking the title and the HTML from the title and contents
 * extras of the launching intent. With a title but no contents, a dialog offers only a button that
 * closes the screen; with no title, setTitle is not called and nothing is loaded.
 */
package in.quamenia.app.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import in.quamenia.app.R;
import in.quamenia.app.utils.Utils;

public class EventItemActivity extends AppCompatActivity {
    public static final String TAG = "EventItemActivity";
    private Context context;
    private android.support.v7.app.AlertDialog alert;
    private WebView webView;
    private android.support.v7.app.AlertDialog.Builder builder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        final String contents = intent.getStringExtra("contents");

        // Utils.isDefined decides both checks, and contents is checked only when the title passes.
        if (Utils.isDefined(title)){
            setTitle(title);
            if (Utils.isDefined(contents)) {
                webView = (WebView) findViewById(R.id.wview);
                // JavaScript is enabled so that scripts inside the event HTML run.
                webView.getSettings().setJavaScriptEnabled(true);
                // The page is built from the string itself as UTF-8 text/html rather than fetched
                // from a URL.
                webView.loadDataWithBaseURL("", contents, "text/html", "UTF-8", "");
            }else{
                builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Sorry No Data Available.");
                builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // alert is assigned before it is shown, so it is set by the time this
                        // click runs.
                        finish();
                        alert.dismiss();
                    }
                });
                alert = builder.create();
                alert.show();
            }
        }
    }//end of OnCreate

    /**
     * The toolbar's Up arrow closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}//end of EventItemActivity

/*
 * Starts the test server, launches the activity that the manifest marks as the launcher, and waits
 * for that activity to start a second one. It then builds that second screen, waits for a list row
 * to appear, prints the visible texts and draws the window into a PNG. Control stays in launch.
 * hasRows is polled through TestServer.waitFor, and printTexts walks the same decor view tree. The
 * first wait gives up after 10 seconds. A timeout in the row wait is reported and does not fail
 * the run.
 */
package in.quamenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does what Android would do (launch the manifest's MAIN/LAUNCHER activity, let it run),
 * prints the screen it reaches and saves a screenshot under target/. Run with
 * mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Started before any screen exists so that requests made during launch find the server
        // listening; a second call returns at once.
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded from the launch intent's component rather than named here, and
        // setup() takes the activity through create, start and resume.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName());
        Intent next = null;
        // The deadline is 10 seconds at 100 ms a round, so there are about 100 polls.
        long end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Each round runs whatever the main looper has due, then asks the application for the
            // next started activity, which it takes off Robolectric's queue.
            shadowOf(splash.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // Robolectric records the started intent but does not launch it, so the second screen is
        // built here from that intent, extras included.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        final View decor = screen.getWindow().getDecorView();
        try {
            // waitFor idles the main looper for up to 20 seconds; its AssertionError on timeout is
            // caught so that a screen without a list is still printed and captured.
            TestServer.waitFor(() -> hasRows(decor));
        } catch (AssertionError noRows) {
            System.out.println("(no list rows arrived)");
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(decor, "  ");

        // Exact specs at the window's current size lay the tree out again, so that rows added
        // since setup are positioned before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root under mvn, and
        // the file is overwritten on each run.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first search that returns true at the first RecyclerView with at least one attached
     * child; an empty RecyclerView has no children and so adds nothing to the search.
     */
    private static boolean hasRows(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasRows(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips INVISIBLE and GONE views together with their subtrees, and prints each non-empty
     * TextView in tree order, buttons included since they extend TextView.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a list get "- " appended, so with indent "  " a row's texts print as
                // "  - text", and a list inside a row adds a second "- ".
                printTexts(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "- " : indent);
            }
        }
    }
}

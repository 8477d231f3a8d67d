package in.quamenia.app.bottom;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;

/**
 * Animation helper for the bottom navigation.
 */
class Utils {

    private static final long TRANSLATION_DURATION = 300;

    /**
     * Slides the view vertically to translationY: its height moves it fully below its place, 0
     * brings it back. A new call replaces a slide that is still running.
     */
    static void makeTranslationYAnimation(View view, float translationY) {
        ViewCompat.animate(view).cancel();
        ViewCompat.animate(view)
                .translationY(translationY)
                .setDuration(TRANSLATION_DURATION)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .start();
    }
}

/*
 * Snackbar layouts are declared dependencies, so each snackbar move triggers
 * onDependentViewChanged, which offsets the child by how much of the snackbar is on screen.
 * Separately, vertical nested scrolls animate the child's translationY to its own height when
 * content is scrolled forward and back to zero when scrolled backward.
 */
package in.quamenia.app.bottom;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/** Behavior for the navigation view: moves it above snackbars and hides it on vertical scroll */
class SpaceNavigationViewBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public SpaceNavigationViewBehavior() {
        super();
    }

    /**
     * Two-argument constructor lets the behavior be created from layout XML; the attributes are
     * ignored.
     */
    public SpaceNavigationViewBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
        // Example: a 48px snackbar at translationY 0 gives min(0, 0 - 48) = -48, lifting the child
        // 48px; once the snackbar slides down to translationY 48 the result is 0 and the child
        // rests back in place.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts only when the axes flag is exactly vertical; any other value falls back to the
        // superclass answer.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed means content moved forward, so the child slides down by its full
        // height off screen; negative brings it back to 0; zero leaves it where it is.
        if(dyConsumed > 0){
            Utils.makeTranslationYAnimation(child, child.getHeight());
        }else if(dyConsumed < 0){
            Utils.makeTranslationYAnimation(child, 0);
        }
    }
}

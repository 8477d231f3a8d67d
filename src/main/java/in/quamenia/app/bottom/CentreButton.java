/*
 * A floating action button whose touch handling adds cleanup when the superclass does not consume
 * an event: it clears the pressed state and, on ACTION_UP, cancels any pending long press, so
 * unconsumed touches leave no stuck highlight.
 */
package in.quamenia.app.bottom;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.MotionEvent;

public class CentreButton extends FloatingActionButton {



    public CentreButton(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean consumed  = super.onTouchEvent(event);
        if (!consumed) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                cancelLongPress();
            }
            setPressed(false);
        }
        return consumed;
    }
}

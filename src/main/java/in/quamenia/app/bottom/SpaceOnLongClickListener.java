package in.quamenia.app.bottom;

/**
 * Callbacks for long presses on the centre button and on indexed, named items.
 */
public interface SpaceOnLongClickListener {



    void onCentreButtonLongClick();

    void onItemLongClick(int itemIndex, String itemName);

}

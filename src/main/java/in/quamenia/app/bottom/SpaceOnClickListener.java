package in.quamenia.app.bottom;

/**
 * Callbacks for taps on the centre button and on indexed, named items, including reselection.
 */
public interface SpaceOnClickListener {

    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);

}

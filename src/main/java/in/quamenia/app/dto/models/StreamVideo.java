package in.quamenia.app.dto.models;

import java.io.Serializable;
import java.util.List;

/**
 * Search list response for the channel's live broadcasts (eventType=live). An empty item list
 * means nothing is streaming.
 */
public class StreamVideo implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

}

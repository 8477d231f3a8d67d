package in.quamenia.app.dto.models;

import java.io.Serializable;
import java.util.List;

/**
 * Videos list response; asked for one id, it holds at most one item.
 */
public class Video implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<VideoItem> items;

    public List<VideoItem> getItems() {
        return items;
    }

}

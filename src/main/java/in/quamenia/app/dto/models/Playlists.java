package in.quamenia.app.dto.models;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a playlists or playlistItems list response; both share this shape.
 */
public class Playlists implements Serializable {

    private static final long serialVersionUID = 1L;
    private String nextPageToken;
    private String prevPageToken;
    private List<PLItem> items;

    public String getNextPageToken() {
        return nextPageToken;
    }

    public String getPrevPageToken() {
        return prevPageToken;
    }

    public List<PLItem> getItems() {
        return items;
    }

}

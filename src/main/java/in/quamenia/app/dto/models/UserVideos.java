package in.quamenia.app.dto.models;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a search list response: the matching items and the tokens of the pages around it.
 */
public class UserVideos implements Serializable {

    private static final long serialVersionUID = 1L;
    private String nextPageToken;
    private String prevPageToken;
    private List<Item> items;

    public String getNextPageToken() {
        return nextPageToken;
    }

    public String getPrevPageToken() {
        return prevPageToken;
    }

    public List<Item> getItems() {
        return items;
    }

}

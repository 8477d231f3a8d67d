package in.quamenia.app.dto.models;

import java.io.Serializable;
import java.util.List;

/**
 * Comment threads list response of one video.
 */
public class Comments implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<CommentItem> items;

    public List<CommentItem> getItems() {
        return items;
    }

}

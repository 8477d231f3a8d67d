package in.quamenia.app.dto.models;

import java.io.Serializable;

/**
 * The thumbnails object of a snippet. Only the "high" size is shown by the app.
 */
public class Thumbnails implements Serializable {

    private static final long serialVersionUID = 1L;
    private Thumbnail high;

    public Thumbnail getHigh() {
        return high;
    }

}

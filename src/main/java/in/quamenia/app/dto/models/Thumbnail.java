package in.quamenia.app.dto.models;

import java.io.Serializable;

/**
 * One thumbnail size: the image URL.
 */
public class Thumbnail implements Serializable {

    private static final long serialVersionUID = 1L;
    private String url;

    public String getUrl() {
        return url;
    }

}

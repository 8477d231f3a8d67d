package in.quamenia.app.dto.models;

import java.io.Serializable;

/**
 * One search result: its Id (kind plus video or channel id) and its snippet.
 */
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;
    private Id id;
    private Snippet snippet;

    public Id getId() {
        return id;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    /**
     * Title, description, publish time (RFC 3339 text, as the API sends it) and thumbnails.
     */
    public static class Snippet implements Serializable {

        private static final long serialVersionUID = 1L;
        private String publishedAt;
        private String title;
        private String description;
        private Thumbnails thumbnails;

        public String getPublishedAt() {
            return publishedAt;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }
    }

}

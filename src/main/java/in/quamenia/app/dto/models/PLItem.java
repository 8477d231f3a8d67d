package in.quamenia.app.dto.models;

import java.io.Serializable;

/**
 * A playlist or a playlist item. For a playlist, id is the playlist id; for a playlist item the
 * video is found in snippet.resourceId.
 */
public class PLItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private Snippet snippet;

    public String getId() {
        return id;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    /**
     * resourceId is sent for playlist items only and is null for playlists.
     */
    public static class Snippet implements Serializable {

        private static final long serialVersionUID = 1L;
        private String publishedAt;
        private String title;
        private String description;
        private Thumbnails thumbnails;
        private ResourceId resourceId;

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

        public ResourceId getResourceId() {
            return resourceId;
        }
    }

}

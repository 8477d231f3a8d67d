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
     * The search result's snippet plus resourceId, which is sent for playlist items only and is
     * null for playlists.
     */
    public static class Snippet extends Item.Snippet {

        private static final long serialVersionUID = 1L;
        private ResourceId resourceId;

        public ResourceId getResourceId() {
            return resourceId;
        }
    }

}

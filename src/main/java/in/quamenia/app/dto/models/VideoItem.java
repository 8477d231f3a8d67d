package in.quamenia.app.dto.models;

import java.io.Serializable;

/**
 * One video resource: its id (a plain string here, unlike search results), snippet and
 * statistics.
 */
public class VideoItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private Snippet snippet;
    private Statistics statistics;

    public String getId() {
        return id;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public static class Snippet implements Serializable {

        private static final long serialVersionUID = 1L;
        private String title;

        public String getTitle() {
            return title;
        }
    }

    /**
     * The API sends the counts as strings, and a count the channel hides is left out (null).
     */
    public static class Statistics implements Serializable {

        private static final long serialVersionUID = 1L;
        private String viewCount;
        private String likeCount;
        private String dislikeCount;
        private String favoriteCount;

        public String getViewCount() {
            return viewCount;
        }

        public String getLikeCount() {
            return likeCount;
        }

        public String getDislikeCount() {
            return dislikeCount;
        }

        public String getFavouriteCount() {
            return favoriteCount;
        }
    }

}

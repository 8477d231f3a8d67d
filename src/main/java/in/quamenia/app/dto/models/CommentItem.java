/*
 * Mirrors the nesting of one comment thread, and the API client fills it by field name through
 * Gson. The text is reached by calling getSnippet().getTopLevelComment().getSnippet(), and any
 * level may be null when the reply leaves it out. Every class here implements Serializable with a
 * fixed serialVersionUID, so a whole thread can be serialized together.
 */
package in.quamenia.app.dto.models;

import java.io.Serializable;

/**
 * One comment thread. The comment shown is snippet.topLevelComment.snippet.
 */
public class CommentItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private Snippet snippet;

    public Snippet getSnippet() {
        return snippet;
    }

    public static class Snippet implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * The thread's first comment, which carries the author and text shown for it.
         */
        private TopLevelComment topLevelComment;

        public TopLevelComment getTopLevelComment() {
            return topLevelComment;
        }
    }

    public static class TopLevelComment implements Serializable {

        private static final long serialVersionUID = 1L;
        private CommentSnippet snippet;

        public CommentSnippet getSnippet() {
            return snippet;
        }
    }

    /**
     * The author's name and picture, and the comment text as displayed (may hold HTML).
     */
    public static class CommentSnippet implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * The name shown for the author, as sent.
         */
        private String authorDisplayName;
        private String authorProfileImageUrl;
        private String textDisplay;

        public String getAuthorDisplayName() {
            return authorDisplayName;
        }

        public String getAuthorProfileImageUrl() {
            return authorProfileImageUrl;
        }

        public String getTextDisplay() {
            return textDisplay;
        }
    }

}

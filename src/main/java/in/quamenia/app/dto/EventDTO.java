/*
 * Holds one event post as returned by the event endpoints, with every field a String. Each setter
 * stores null for any value Utils.isDefined rejects, and each getter repeats that check, so
 * callers can test a field against null alone. The getter check also covers values that reach the
 * fields without a setter, for example through Java deserialization, which writes fields directly.
 */
package in.quamenia.app.dto;

import in.quamenia.app.utils.Utils;

import java.io.Serializable;

public class EventDTO implements Serializable {
    /**
     * A fixed value lets previously serialized instances deserialize after compatible field
     * changes; an incompatible change needs a new number.
     */
    private static final long serialVersionUID = 1L;
    private String guid;
    private String post_content;
    private String post_title;
    private String post_excerpt;
    private String post_name;
    private String featured_image;
    private String ID;
    private String post_date;
    private String post_date_gmt;

    private String youtube_video_id;

    public String getGuid() {
        if (Utils.isDefined(guid)) {
            return guid;
        }
        return null;
    }

    /**
     * A null argument always leaves the field null: either isDefined rejects it, or the stored
     * value is null anyway.
     */
    public void setGuid(String guid) {
        if (Utils.isDefined(guid)) {
            this.guid = guid;
        } else {
            this.guid = null;
        }
    }

    /**
     * Dates are kept as the raw strings received, with no parsing or time zone handling; the GMT
     * variant is a separate field.
     */
    public String getPost_date() {
        if (Utils.isDefined(post_date)) {
            return post_date;
        }
        return null;
    }

    public void setPost_date(String post_date) {
        if (Utils.isDefined(post_date)) {
            this.post_date = post_date;
        } else {
            this.post_date = null;
        }
    }

    public String getPost_date_gmt() {
        if (Utils.isDefined(post_date_gmt)) {
            return post_date_gmt;
        }
        return null;
    }

    public void setPost_date_gmt(String post_date_gmt) {
        if (Utils.isDefined(post_date_gmt)) {
            this.post_date_gmt = post_date_gmt;
        } else {
            this.post_date_gmt = null;
        }
    }

    public String getPost_content() {
        if (Utils.isDefined(post_content)) {
            return post_content;
        }
        return null;
    }

    public void setPost_content(String post_content) {
        if (Utils.isDefined(post_content)) {
            this.post_content = post_content;
        } else {
            this.post_content = null;
        }
    }

    public String getPost_title() {
        if (Utils.isDefined(post_title)) {
            return post_title;
        }
        return null;
    }

    public void setPost_title(String post_title) {
        if (Utils.isDefined(post_title)) {
            this.post_title = post_title;
        } else {
            this.post_title = null;
        }
    }

    public String getPost_excerpt() {
        if (Utils.isDefined(post_excerpt)) {
            return post_excerpt;
        }
        return null;
    }

    public void setPost_excerpt(String post_excerpt) {
        if (Utils.isDefined(post_excerpt)) {
            this.post_excerpt = post_excerpt;
        } else {
            this.post_excerpt = null;
        }
    }

    public String getPost_name() {
        if (Utils.isDefined(post_name)) {
            return post_name;
        }
        return null;
    }

    public void setPost_name(String post_name) {
        if (Utils.isDefined(post_name)) {
            this.post_name = post_name;
        } else {
            this.post_name = null;
        }
    }

    public String getFeatured_image() {
        if (Utils.isDefined(featured_image)) {
            return featured_image;
        }
        return null;
    }

    public void setFeatured_image(String featured_image) {
        if (Utils.isDefined(featured_image)) {
            this.featured_image = featured_image;
        } else {
            this.featured_image = null;
        }
    }

    /**
     * The post ID is a String here, so comparing two posts needs equals rather than numeric
     * checks.
     */
    public String getID() {
        if (Utils.isDefined(ID)) {
            return ID;
        }
        return null;
    }

    public void setID(String ID) {
        if (Utils.isDefined(ID)) {
            this.ID = ID;
        } else {
            this.ID = null;
        }
    }

    /**
     * A post with no usable video id reads as null here, even if deserialization left an undefined
     * value in the raw field.
     */
    public String getYoutube_video_id() {
        if (Utils.isDefined(youtube_video_id)) {
            return youtube_video_id;
        }
        return null;
    }

    /**
     * Setting an undefined id clears any earlier id, because the else branch writes null instead
     * of keeping the old value.
     */
    public void setYoutube_video_id(String youtube_video_id) {
        if (Utils.isDefined(youtube_video_id)) {
            this.youtube_video_id = youtube_video_id;
        } else {
            this.youtube_video_id = null;
        }
    }
}

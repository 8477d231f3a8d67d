/*
 * Holds a kind and an optional video or channel identifier as a serializable model. A video or
 * channel id that Utils.isDefined rejects is stored as null, and the same check is made when the
 * id is read.
 */
package in.quamenia.app.dto.models;

import in.quamenia.app.utils.Utils;

import java.io.Serializable;

public class Id implements Serializable {

    private static final long serialVersionUID = -3455189802613664868L;
    private String kind;
    private String videoId;
    private String channelId;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * The check also applies on read, so a field value that never passed through the setter still
     * comes back as null when undefined.
     */
    public String getVideoId() {
        if(Utils.isDefined(videoId))
            return videoId;
        else
            return null;
    }

    public void setVideoId(String videoId) {
        if(Utils.isDefined(videoId))
            this.videoId = videoId;
        else
            this.videoId = null;
    }

    public String getChannelId() {
        if(Utils.isDefined(channelId))
            return channelId;
        else
            return null;
    }

    public void setChannelId(String channelId) {
        if(Utils.isDefined(channelId))
            this.channelId = channelId;
        else
            this.channelId = null;
    }

}

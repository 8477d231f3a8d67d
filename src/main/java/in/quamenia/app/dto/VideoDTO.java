/*
 * Carries one recorded clip between the video table and the rest of the app as a mutable bean.
 * Code fills it through the setters and reads it back through the getters. Nothing here checks or
 * converts a value, so any string, null included, is kept exactly as given.
 */
package in.quamenia.app.dto;

/**
 * One row of the video_details table: a recorded clip, its thumbnail, and whether it was uploaded
 * ("Y"/"N"). Dates are kept as the text Utils.getDateTime wrote.
 */
public class VideoDTO {
    private String videoId;
    private String userId;
    private String videoTitle;
    private String videoFilename;
    /**
     * Held apart from videoFilename, so the clip and its thumbnail are two file names that callers
     * must keep in step.
     */
    private String thumbnailFilename;
    private String createdDate;
    private String uploadedDate;
    /**
     * Held as text rather than a boolean, so callers compare it with the exact flag string.
     */
    private String isUploaded;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoFilename() {
        return videoFilename;
    }

    public void setVideoFilename(String videoFilename) {
        this.videoFilename = videoFilename;
    }

    public String getThumbnailFilename() {
        return thumbnailFilename;
    }

    public void setThumbnailFilename(String thumbnailFilename) {
        this.thumbnailFilename = thumbnailFilename;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setUploadedDate(String uploadedDate) {
        this.uploadedDate = uploadedDate;
    }

    public String getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(String isUploaded) {
        this.isUploaded = isUploaded;
    }
}

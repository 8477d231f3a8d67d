/*
 * Carries one stored photo between the image table and the rest of the app as a mutable bean. Code
 * fills it through the setters and reads it back through the getters. Nothing here checks or
 * converts a value, so any string, null included, is kept exactly as given.
 */
package in.quamenia.app.dto;

/**
 * One row of the image_details table: a captured photo and whether it was uploaded ("Y"/"N").
 * Dates are kept as the text Utils.getDateTime wrote.
 */
public class ImageDTO {
    private String imageId;
    private String userId;
    private String imageTitle;
    private String imageFilename;
    private String createdDate;
    private String uploadedDate;
    /**
     * Held as text rather than a boolean, so callers compare it with the exact flag string; null
     * means the flag was never set.
     */
    private String isUploaded;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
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

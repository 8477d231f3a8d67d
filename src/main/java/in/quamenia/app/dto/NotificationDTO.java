/*
 * Holds one notification as plain strings that code sets field by field and reads back unchanged.
 * Nothing here checks, trims or converts a value, so a null or empty field stays as given.
 */
package in.quamenia.app.dto;

/**
 * One row of the notifications table. id is the row's sr_no, isRead is "Y" or "N", and
 * videoId is the YouTube id the notification opens, if any.
 */
public class NotificationDTO {
    private String id;
    private String notificationTitle;
    private String notificationMessage;
    private String image;
    private String videoId;
    /**
     * Kept as a string, so a read check has to compare it with the exact flag text; null means it
     * was never set.
     */
    private String isRead;
    /**
     * Not parsed here, so its format is whatever text the caller stored.
     */
    private String dateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}

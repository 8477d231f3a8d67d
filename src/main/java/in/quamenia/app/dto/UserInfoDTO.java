/*
 * Holds one account as plain strings that code sets field by field and reads back unchanged, with
 * no checks or conversion. Ids, token and flag are all text, so a null or empty value stays as
 * given.
 */
package in.quamenia.app.dto;

/**
 * One row of the sign_in_details table: the signed-in account, its server user id, FCM token,
 * profile picture name and whether it is the active account ("Y"/"N").
 */
public class UserInfoDTO {
    private String userId;
    private String emailId;
    private String accessId;
    private String fcmId;
    private String displayName;
    /**
     * Only a name is held, not the picture data or a full path.
     */
    private String profilePicName;
    private String gender;
    /**
     * A string flag, so finding the active account means comparing it with the exact flag text;
     * null means it was never set.
     */
    private String isActive;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getFcmId() {
        return fcmId;
    }

    public void setFcmId(String fcmId) {
        this.fcmId = fcmId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getProfilePicName() {
        return profilePicName;
    }

    public void setProfilePicName(String profilePicName) {
        this.profilePicName = profilePicName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }
}

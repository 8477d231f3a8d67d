package in.quamenia.app.dto;

/**
 * Reply of updateFirebaseId.php: status 1 means the token was stored, and user_id is the id the
 * server keeps the token under.
 */
public class FcmResponse {
    private int status;
    private String user_id;

    public int getStatus() {
        return status;
    }

    public String getUser_id() {
        return user_id;
    }
}

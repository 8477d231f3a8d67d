package in.quamenia.app.dto;

/**
 * Reply of the web services (uploads, error log): status 1 means success, any other value a
 * failure explained by message.
 */
public class ServerResponse {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

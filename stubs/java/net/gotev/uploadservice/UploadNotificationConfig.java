// Stand-in for Android Upload Service's UploadNotificationConfig (net.gotev); only version 3.3 is served, whose setters differ from the ones the app calls.
package net.gotev.uploadservice;

import android.content.Intent;

/**
 * How an upload's notification should look. The stand-in keeps the values; it shows no
 * notification of its own.
 */
public final class UploadNotificationConfig {

    private String title;
    private int icon;
    private int iconColor;
    private int completedIcon;
    private int completedIconColor;
    private String completedMessage;
    private int errorIcon;
    private int errorIconColor;
    private String errorMessage;
    private int cancelledIcon;
    private int cancelledIconColor;
    private String cancelledMessage;
    private boolean autoClearOnSuccess;
    private boolean clearOnAction;
    private Intent clickIntent;

    public UploadNotificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public UploadNotificationConfig setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public UploadNotificationConfig setIconColor(int iconColor) {
        this.iconColor = iconColor;
        return this;
    }

    public UploadNotificationConfig setCompletedIcon(int completedIcon) {
        this.completedIcon = completedIcon;
        return this;
    }

    public UploadNotificationConfig setCompletedIconColor(int completedIconColor) {
        this.completedIconColor = completedIconColor;
        return this;
    }

    public UploadNotificationConfig setCompletedMessage(String completedMessage) {
        this.completedMessage = completedMessage;
        return this;
    }

    public UploadNotificationConfig setErrorIcon(int errorIcon) {
        this.errorIcon = errorIcon;
        return this;
    }

    public UploadNotificationConfig setErrorIconColor(int errorIconColor) {
        this.errorIconColor = errorIconColor;
        return this;
    }

    public UploadNotificationConfig setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public UploadNotificationConfig setCancelledIcon(int cancelledIcon) {
        this.cancelledIcon = cancelledIcon;
        return this;
    }

    public UploadNotificationConfig setCancelledIconColor(int cancelledIconColor) {
        this.cancelledIconColor = cancelledIconColor;
        return this;
    }

    public UploadNotificationConfig setCancelledMessage(String cancelledMessage) {
        this.cancelledMessage = cancelledMessage;
        return this;
    }

    public UploadNotificationConfig setAutoClearOnSuccess(boolean autoClearOnSuccess) {
        this.autoClearOnSuccess = autoClearOnSuccess;
        return this;
    }

    public UploadNotificationConfig setClearOnAction(boolean clearOnAction) {
        this.clearOnAction = clearOnAction;
        return this;
    }

    public UploadNotificationConfig setClickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
        return this;
    }
}

// Stand-in for Android Upload Service's UploadStatusDelegate (net.gotev); only version 3.3 is served, whose API differs from the one the app calls.
package net.gotev.uploadservice;

import android.content.Context;

/**
 * Told on the main thread how an upload goes; exactly one of onError, onCompleted and
 * onCancelled ends it.
 */
public interface UploadStatusDelegate {

    void onProgress(Context context, UploadInfo uploadInfo);

    void onError(Context context, UploadInfo uploadInfo, Exception exception);

    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(Context context, UploadInfo uploadInfo);
}

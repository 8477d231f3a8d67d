// Stand-in for Android Upload Service's MultipartUploadRequest (net.gotev); only version 3.3 is served, whose API differs from the one the app calls.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A multipart/form-data POST of files and parameters, sent with OkHttp on a background thread.
 * A failed connection is tried again up to setMaxRetries times, a second apart; an HTTP status
 * of 400 or more ends the upload with an error. The delegate is told on the main thread.
 */
public class MultipartUploadRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build();

    /**
     * Uploads run on daemon threads in the app's own process and stop when it ends, unlike the
     * library, which runs them in its UploadService.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "upload");
            t.setDaemon(true);
            return t;
        }
    });

    private static final long RETRY_DELAY_MS = 1000;

    private final Context context;
    private final HttpUrl url;
    private final List<File> files = new ArrayList<File>();
    private final List<String> fileParams = new ArrayList<String>();
    private final List<String[]> parameters = new ArrayList<String[]>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UploadNotificationConfig notificationConfig;
    private UploadStatusDelegate delegate;
    private int maxRetries;

    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        this.context = context;
        this.url = HttpUrl.parse(serverUrl);
        if (url == null) {
            throw new MalformedURLException("Not an http(s) URL: " + serverUrl);
        }
    }

    /** Adds the file at path as the form field parameterName. */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("No file to upload at " + path);
        }
        files.add(file);
        fileParams.add(parameterName);
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    /**
     * The config is kept but never read, so no upload notification appears, unlike the library,
     * whose service shows progress, completion and error notifications from it.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        this.notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = Math.max(0, maxRetries);
        return this;
    }

    /** Starts the upload in the background and returns its id. */
    public String startUpload() {
        final String uploadId = UUID.randomUUID().toString();
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] p : parameters) {
            form.addFormDataPart(p[0], p[1] == null ? "" : p[1]);
        }
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            form.addFormDataPart(fileParams.get(i), file.getName(),
                    RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file));
        }
        final MultipartBody body = form.build();
        Logger.debug("Upload " + uploadId + " to " + url + " queued");
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                upload(uploadId, body);
            }
        });
        return uploadId;
    }

    private void upload(String uploadId, MultipartBody body) {
        long total;
        try {
            total = body.contentLength();
        } catch (IOException e) {
            total = -1;
        }
        IOException failure = null;
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            if (attempt > 0) {
                Logger.info("Upload " + uploadId + ": retry " + attempt + " of " + maxRetries);
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            Request request = new Request.Builder().url(url)
                    .post(new Counting(body, uploadId, total)).build();
            try {
                Response response = CLIENT.newCall(request).execute();
                try {
                    byte[] bytes = response.body() == null ? new byte[0] : response.body().bytes();
                    ServerResponse answer = new ServerResponse(response.code(), bytes);
                    UploadInfo info = new UploadInfo(uploadId, total, total);
                    if (response.code() >= 400) {
                        Logger.error("Upload " + uploadId + " refused with HTTP " + response.code(), null);
                        deliverError(info, new IOException("HTTP " + response.code() + ": " + answer.getBodyAsString()));
                    } else {
                        Logger.info("Upload " + uploadId + " completed with HTTP " + response.code());
                        deliverCompleted(info, answer);
                    }
                    return;
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                Logger.error("Upload " + uploadId + " failed", e);
                failure = e;
            }
        }
        deliverError(new UploadInfo(uploadId, 0, total),
                failure != null ? failure : new IOException("Upload interrupted"));
    }

    private void deliverProgress(final UploadInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onProgress(context, info);
                }
            }
        });
    }

    private void deliverError(final UploadInfo info, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onError(context, info, error);
                }
            }
        });
    }

    private void deliverCompleted(final UploadInfo info, final ServerResponse response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCompleted(context, info, response);
                }
            }
        });
    }

    /** Sends the form unchanged, reporting progress each time another whole percent has gone. */
    private final class Counting extends RequestBody {
        private final RequestBody body;
        private final String uploadId;
        private final long total;

        Counting(RequestBody body, String uploadId, long total) {
            this.body = body;
            this.uploadId = uploadId;
            this.total = total;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return total;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            deliverProgress(new UploadInfo(uploadId, 0, total));
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long sent;
                private long lastPercent;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    sent += byteCount;
                    long percent = total > 0 ? sent * 100 / total : 0;
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        deliverProgress(new UploadInfo(uploadId, sent, total));
                    }
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}

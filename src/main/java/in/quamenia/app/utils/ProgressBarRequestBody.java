package in.quamenia.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A multipart file body that streams the file in small chunks and reports how much of it has been
 * written, as a whole percentage from 0 to 100, to its UploadCallbacks. Each percentage is
 * reported once; onFinish follows the last chunk and onError a failed read or write.
 */
public class ProgressBarRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    private final File mFile;
    private final UploadCallbacks mListener;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    public ProgressBarRequestBody(final File file, final UploadCallbacks listener) {
        mFile = file;
        mListener = listener;
    }

    /**
     * Taken from the file name, for example "video/mp4" for VID_1.mp4 and "image/jpeg" for
     * IMG_1.jpg; an unknown extension is sent as plain bytes.
     */
    @Override
    public MediaType contentType() {
        String type = URLConnection.guessContentTypeFromName(mFile.getName());
        if (!Utils.isDefined(type)) {
            type = "application/octet-stream";
        }
        return MediaType.parse(type);
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;
        int lastPercentage = -1;
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // For example 1 MB written of a 4 MB file reports 25. A file that grew after its
                // length was read stays at 100.
                int percentage = fileLength > 0 ? (int) Math.min(100, 100 * uploaded / fileLength) : 100;
                if (percentage != lastPercentage) {
                    lastPercentage = percentage;
                    if (mListener != null) {
                        mListener.onProgressUpdate(percentage);
                    }
                }
            }
            // An empty file has no chunk to report, so it is reported as complete here.
            if (lastPercentage != 100 && mListener != null) {
                mListener.onProgressUpdate(100);
            }
            if (mListener != null) {
                mListener.onFinish();
            }
        } catch (IOException e) {
            if (mListener != null) {
                mListener.onError();
            }
            throw e;
        } finally {
            in.close();
        }
    }
}

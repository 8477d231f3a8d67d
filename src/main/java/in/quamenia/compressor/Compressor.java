/*
 * Note on compressVideo: it is a plain stand-in. No package served here re-encodes video, so it
 * stores the clip unchanged (a copy in the destination folder) instead of scaling it to the
 * Constants video sizes. compress() scales photos for real.
 */
package in.quamenia.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Shrinks captured or picked media before it is stored. The source may be a plain path, a "file:"
 * URI or a "content:" URI; the result is written into the destination folder as IMG_timeStamp.jpg
 * or VID_timeStamp.mp4, the names Utils.save gives the stored media, and its path is returned.
 * Both methods return null when the source cannot be read or the result cannot be written.
 */
public class Compressor {

    private static final String TAG = "Compressor";
    private static final int JPEG_QUALITY = 80;
    private static final int BUFFER_SIZE = 8192;

    private final Context context;

    private Compressor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Compressor with(Context context) {
        return new Compressor(context);
    }

    /**
     * Scales the photo down, keeping its aspect ratio, until it fits within
     * Constants.maxImageWidth x Constants.maxImageHeight, and saves it as a JPEG. A photo that
     * already fits keeps its size. For example 4000 x 3000 becomes 1080 x 810 and 2000 x 4000
     * becomes 960 x 1920.
     */
    public String compress(String imageUri, String timeStamp, File destination) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(imageUri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.e(TAG, "Not an image: " + imageUri);
                return null;
            }

            float ratio = Math.min(1f, Math.min(Constants.maxImageWidth / bounds.outWidth,
                    Constants.maxImageHeight / bounds.outHeight));
            int targetWidth = Math.max(1, Math.round(bounds.outWidth * ratio));
            int targetHeight = Math.max(1, Math.round(bounds.outHeight * ratio));

            // Decoding at a power-of-two fraction first keeps a large photo from filling memory;
            // the sample never goes below the target size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= targetWidth
                    && bounds.outHeight / (options.inSampleSize * 2) >= targetHeight) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded = decode(imageUri, options);
            if (decoded == null) {
                Log.e(TAG, "Unable to decode " + imageUri);
                return null;
            }

            Bitmap scaled = decoded;
            if (decoded.getWidth() != targetWidth || decoded.getHeight() != targetHeight) {
                scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            }

            File outFile = outputFile(destination, "IMG_" + timeStamp + ".jpg");
            if (outFile == null) {
                return null;
            }
            // The source is fully decoded by now, so it may also be the file written here.
            FileOutputStream out = new FileOutputStream(outFile);
            boolean written;
            try {
                written = scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                out.flush();
            } finally {
                out.close();
            }
            if (scaled != decoded) {
                scaled.recycle();
            }
            decoded.recycle();
            return written ? outFile.getAbsolutePath() : null;
        } catch (IOException e) {
            Log.e(TAG, "Unable to compress " + imageUri, e);
            return null;
        }
    }

    /**
     * Stores the clip unchanged as VID_timeStamp.mp4 in destinationDir (see the note at the top of
     * this file). type is "video" for a recording and "gallery" for a picked clip; it names the
     * Constants size a re-encoder would aim for. A "file:" source that is not a valid URI throws
     * URISyntaxException.
     */
    public String compressVideo(String videoUri, String type, String timeStamp, String destinationDir) throws URISyntaxException {
        File outFile = outputFile(new File(destinationDir), "VID_" + timeStamp + ".mp4");
        if (outFile == null) {
            return null;
        }
        if ("video".equalsIgnoreCase(type)) {
            Log.i(TAG, "Storing recording unchanged (target would be " + Constants.videoWidth + "x"
                    + Constants.videoHeight + " at " + Constants.videoBitRate + " bps)");
        } else {
            Log.i(TAG, "Storing gallery clip unchanged (target would be " + Constants.galleryWidth + "x"
                    + Constants.galleryHeight + " at " + Constants.glBitRate + " bps)");
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            if (videoUri.startsWith("content:")) {
                in = context.getContentResolver().openInputStream(Uri.parse(videoUri));
            } else {
                File source = videoUri.startsWith("file:") ? new File(new URI(videoUri)) : new File(videoUri);
                if (source.getCanonicalPath().equals(outFile.getCanonicalPath())) {
                    // Already recorded straight into the destination.
                    return source.exists() ? outFile.getAbsolutePath() : null;
                }
                in = new FileInputStream(source);
            }
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return outFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Unable to store " + videoUri, e);
            outFile.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private Bitmap decode(String imageUri, BitmapFactory.Options options) throws IOException {
        Uri uri = Uri.parse(imageUri);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return BitmapFactory.decodeFile(imageUri, options);
        } else if ("file".equalsIgnoreCase(scheme)) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Creates the destination folder when needed; null when it cannot be created.
     */
    private File outputFile(File destination, String name) {
        if (!destination.exists() && !destination.mkdirs()) {
            Log.e(TAG, "Unable to create " + destination);
            return null;
        }
        return new File(destination, name);
    }

    private void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close stream", e);
            }
        }
    }
}

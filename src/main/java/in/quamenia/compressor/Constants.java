/*
 * Fixed compression targets: 1280 by 720 video frames with bit rates, and a 1080 by 1920 image
 * size cap.
 */
package in.quamenia.compressor;

public interface Constants {
    int videoHeight = 720;
    int videoWidth = 1280;
    int videoBitRate = 1956864;
    int galleryHeight = 720;
    int galleryWidth = 1280;
    int glBitRate = 1280000;
    float maxImageHeight = 1920.0f;
    float maxImageWidth = 1080.0f;
}

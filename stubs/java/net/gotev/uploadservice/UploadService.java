// Stand-in for Android Upload Service's UploadService (net.gotev); only version 3.3 is served, whose API differs from the one the app calls.
package net.gotev.uploadservice;

/**
 * Holds the namespace the app sets at start-up. The stand-in sends no broadcasts of its own, so
 * it only keeps the value.
 */
public final class UploadService {

    public static String NAMESPACE = "net.gotev";

    private UploadService() {
    }
}

package com.alnedor.ninholettreaunefemme;

/**
 * Network and cache policy of the audio cache.
 * Callers pass no Context, so the device is assumed online: a download without network fails
 * in FileDownloader, which reports the error.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}

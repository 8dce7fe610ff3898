package com.alnedor.ninholettreaunefemme;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background task fetching what is known about a track: a live stream's SHOUTCAST statistics
 * ({@link StreamInfoTask}) or a file's tags ({@link FileInfoTask}, {@link AssetInfoTask}).
 * The result goes, on the main thread, to a {@link Callback} or to the subclass's listener.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, MetadataTask.Result> {

    interface Callback {
        void onCancelled();

        void onResult(String errorText, StreamMetadata metadata);
    }

    /** What a task found, or why it failed (errorText set). */
    static final class Result {
        String errorText;
        StreamMetadata metadata;
        TrackInfo trackInfo;
        /** A stream server's status (< 0: failure). */
        int status;

        static Result failed(String errorText, int status) {
            Result result = new Result();
            result.errorText = errorText;
            result.status = status;
            return result;
        }
    }

    /** Points a retriever at the track. */
    interface Source {
        void open(MediaMetadataRetriever retriever) throws IOException;
    }

    private final Callback callback;
    private final TrackInfoListener trackInfoListener;

    MetadataTask(Callback callback) {
        this.callback = callback;
        this.trackInfoListener = null;
    }

    MetadataTask(TrackInfoListener listener) {
        this.callback = null;
        this.trackInfoListener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callback != null)
            callback.onResult(result.errorText, result.metadata);
        else
            deliver(result);
    }

    @Override
    protected void onCancelled() {
        if (callback != null)
            callback.onCancelled();
    }

    /** Hands a result to the listener given instead of a Callback. */
    void deliver(Result result) {
        if (trackInfoListener != null)
            trackInfoListener.onTrackInfo(result.trackInfo);
    }

    /** Reads the artist, album and year tags (trackInfo null and errorText set on failure). */
    static Result readTags(Source source) {
        Result result = new Result();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            result.trackInfo = info;
            result.metadata = StreamMetadata.empty();
        } catch (IOException | RuntimeException e) {
            result.errorText = "Could not read the track's tags: " + e.getMessage();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}

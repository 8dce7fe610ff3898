/*
 * Reads the metadata tags of a track stored in the app's assets by pointing readTags' retriever at
 * the descriptor's file, start offset and length.
 */
package com.alnedor.ninholettreaunefemme;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset track; closes the descriptor when done. */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Result doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor fd = descriptors[0];
        try {
            return readTags(retriever ->
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            // The descriptor is closed whether readTags returns or throws, and a failure to close
            // is ignored, so the tag result still comes back.
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}

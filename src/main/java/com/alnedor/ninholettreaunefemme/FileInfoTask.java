package com.alnedor.ninholettreaunefemme;

import java.util.HashMap;

/** Reads the tags of a track given by a file path or an http(s) URL. */
class FileInfoTask extends MetadataTask<String> {

    FileInfoTask(Callback callback) {
        super(callback);
    }

    FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Result doInBackground(String... urls) {
        final String url = urls[0];
        return readTags(retriever -> {
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url);
        });
    }
}

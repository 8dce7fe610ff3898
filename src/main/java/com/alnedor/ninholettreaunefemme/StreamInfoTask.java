/*
 * Fetches SHOUTCAST v1 statistics for a stream URL and hands them to a Listener. doInBackground
 * asks the stream's scheme, host and port for /7.html, reads roughly 64 KB at most, and lets
 * StreamMetadata.parse decide whether the page holds statistics. Each outcome becomes a Result.
 * deliver then reports a failure through onStatus before sending metadata, or the shared empty
 * instance when none was read.
 */
package com.alnedor.ninholettreaunefemme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTCAST v1 statistics from scheme://host:port/7.html.
 * A Listener hears onMetadata on success, else onStatus(url, status) with status -1 when the
 * server cannot be reached or answers with an HTTP error, -3 when the answer is not a SHOUTCAST page,
 * then onMetadata(StreamMetadata.empty()).
 */
class StreamInfoTask extends MetadataTask<String> {

    static final int STATUS_OK = 0;
    static final int STATUS_CONNECTION_FAILED = -1;
    static final int STATUS_NOT_SHOUTCAST = -3;

    private static final int TIMEOUT_MILLIS = 8000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onStatus(String url, int status);
    }

    private final Listener listener;
    private String url;

    StreamInfoTask(Callback callback) {
        super(callback);
        // deliver returns at once when listener is null, so a task built with a Callback reports
        // nothing through this class.
        listener = null;
    }

    StreamInfoTask(Listener listener) {
        super((Callback) null);
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(String... urls) {
        HttpURLConnection connection = null;
        // Stored before the try so deliver can still pass it to onStatus when building the URL
        // fails.
        url = urls[0];
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST v1 servers send the audio itself to clients that do not look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Android)");
            int code = connection.getResponseCode();
            // Any code other than 200 counts as a connection failure, not as a non-SHOUTCAST page.
            if (code != HttpURLConnection.HTTP_OK)
                return Result.failed("The stream's server answered with error " + code + ".",
                        STATUS_CONNECTION_FAILED);
            String html = read(connection.getInputStream());
            StreamMetadata metadata = StreamMetadata.parse(html);
            if (metadata == null)
                return Result.failed("The stream's server does not publish SHOUTCAST statistics.",
                        STATUS_NOT_SHOUTCAST);
            Result result = new Result();
            result.metadata = metadata;
            return result;
        } catch (IOException | IllegalArgumentException e) {
            return Result.failed("Could not reach the stream's server.", STATUS_CONNECTION_FAILED);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size check comes before each read, so a page can overshoot the cap by up to one
            // 4096-byte buffer.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    void deliver(Result result) {
        if (listener == null)
            return;
        // A failure still reaches onMetadata afterwards, so listeners never receive null metadata.
        if (result.metadata == null)
            listener.onStatus(url, result.status);
        listener.onMetadata(result.metadata != null ? result.metadata : StreamMetadata.empty());
    }
}

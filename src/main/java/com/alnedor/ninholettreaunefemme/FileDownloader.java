/*
 * Queued requests run one at a time on the IntentService worker. onHandleIntent streams the url
 * into a ".part" file beside TO_PATH and renames it over the target only once the copy is
 * complete. Cancels arrive in onStartCommand on the main thread: they record a time per url in
 * cancelTimes, and they disconnect the running connection if it serves that url. The worker checks
 * isCancelled before connecting, between reads, after the copy and on failure. Every broadcast
 * copies the request's identifying extras so that receivers can match an event to their request.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files one after the other into TO_PATH, reporting DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR through local broadcasts. The CANCEL action is handled at once, whether the
 * download of its url is running or still queued.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.ninholettreaunefemme.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.ninholettreaunefemme.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.ninholettreaunefemme.extra.";

    // time of the last cancel of each url: a download requested until then is cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Url of the download in progress, null between downloads; read by onStartCommand on the main
     * thread.
     */
    private volatile String currentUri;
    /**
     * Connection of the download in progress, null until connected and after the download ends.
     */
    private volatile HttpURLConnection currentConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel time is now, so every request of that url stamped
                // at or before it is cancelled. For example, a request stamped 1000 and a cancel
                // at 1200 give 1200 >= 1000, so it is cancelled; the same url requested again at
                // 1300 is not.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                // The volatile field is copied once, so the null check and the disconnect use the
                // same connection even if the worker clears the field in between.
                final HttpURLConnection connection = currentConnection;
                if (uri.equals(currentUri) && connection != null) {
                    // unblocks a read waiting for the network
                    new Thread(connection::disconnect).start();
                }
            }
        }
        // a cancel is queued too (as a no-op) so that the service stops when its queue is empty
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled when a cancel of its url was recorded at or after the request's
        // timestamp; a url never cancelled has no entry and is not.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the queue, but they were already acted on in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its url cancels it.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(intent, "ERROR", "Nothing to download");
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        final File file = new File(toPath);
        // An existing target without OVERWRITE is reported as DOWNLOADED without touching the
        // network.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        // Writing to the ".part" file leaves any existing target intact until the new copy is
        // complete.
        final File part = new File(toPath + ".part");
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        // A cancel arriving before currentConnection is set only records its time; the read loop
        // or the catch then turns it into CANCELLED.
        currentUri = fromUri;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            currentConnection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. A status outside 200..299 is thrown, and the
            // catch below reports it as ERROR unless the url was cancelled meanwhile.
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP error " + code + " for " + fromUri);
            }
            final String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // The content length is -1 when the server gives none; it is clamped to 0, so
            // receivers see a total of 0 for an unknown size.
            final long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            final File directory = file.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                long lastTime = 0;
                int count;
                // The cancel check runs after each read, so the chunk read when a cancel is seen
                // is dropped, not written.
                while ((count = in.read(buffer)) != -1 && !isCancelled(fromUri, timestamp)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is sent at most once per 500 ms. lastTime starts at 0, so the first
                    // chunk is reported at once.
                    if (SystemClock.uptimeMillis() - lastTime >= 500) {
                        lastTime = SystemClock.uptimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // This catches a cancel recorded after the last read, or one that ended the loop
            // early. The partial file is dropped.
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // This final report gives receivers the full byte count even when throttling skipped
            // the last chunks.
            broadcastProgress(intent, done, total);
            // The old target is deleted first rather than relying on renameTo to replace an
            // existing file. Either step failing becomes an ERROR.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            // A disconnect made by a cancel usually surfaces here as an IOException from the read.
            // The recorded cancel turns it into CANCELLED instead of ERROR.
            if (isCancelled(fromUri, timestamp)) {
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            // The shared fields are cleared so that a later cancel of this url does not disconnect
            // a finished connection.
            currentUri = null;
            currentConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isUnacceptable(String contentType, List<String> unacceptables) {
        if (contentType == null || unacceptables == null) {
            return false;
        }
        // Parameters after ";" are dropped and both sides are compared in lower case. For example,
        // "Text/HTML; charset=UTF-8" becomes "text/html" and matches a listed "text/html". A null
        // type or list accepts everything.
        final String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String unacceptable : unacceptables) {
            if (type.equals(unacceptable.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The action is BROADCAST followed by the event name. Missing string extras are copied as
     * null, and AUTOPLAY defaults to false.
     */
    private Intent newBroadcast(Intent request, String event) {
        final Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        final PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoPlayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
        }
        return intent;
    }

    private void broadcast(Intent request, String event, String errorMessage) {
        final Intent intent = newBroadcast(request, event);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        final Intent intent = newBroadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Holds the tracks of one list, the index of the current track and, in SHUFFLE mode, an array
 * mapping play positions to item indices; moveToNext and moveToPrevious walk play positions and
 * translate them through itemAt and positionOf. Builder fills a list from resource arrays and
 * stores the application context in a static field that the Expander later uses to open asset .m3u
 * files. Serializer turns a list into JSON in the app's private files and back, and reports its
 * progress in a volatile state field. matches() caches its last comparison in static fields that
 * every instance shares and guards with the class lock.
 */
package com.alnedor.ninholettreaunefemme;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode.
 * Built from resource arrays (Builder), expanded from .m3u entries (Expander) and stored as JSON (Serializer).
 */
public class Playlist {

    /**
     * Log tag used when the Expander cannot read a .m3u entry.
     */
    private static final String TAG = "Playlist";

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum Mode { AUTOMATIC, MANUAL }

    /**
     * Only AUTOMATIC advances obey the repeat mode in moveToNext; a MANUAL advance always moves on
     * and wraps at the end.
     */
    enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Application context remembered by Builder(Context), used by the Expander to read asset playlists. */
    private static Context appContext;

    /** Memo of the last matches() comparison; checkState() clears it. */
    private static Playlist memoPlaylist, memoOther;
    /**
     * Valid only for the exact pair of instances held in memoPlaylist and memoOther; checkState()
     * nulls them so no pair can match.
     */
    private static boolean memoResult;

    String id, name, folder = "";
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    String defaultFile, defaultTitle, defaultDescription, defaultTrackType;

    /**
     * Build() hands in a copy of the Builder's list, so adding to the Builder afterwards does not
     * change a built playlist.
     */
    private final List<AudioItem> items;
    /** Shuffled play order (item indices), null until shuffle() runs. */
    private int[] order;
    /**
     * Either -1 (no current track) or a valid item index, since setCurrentIndex maps anything out
     * of range to -1.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Out-of-range input clears the selection instead of failing, e.g. 5 on a three-item list
        // gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even while no track is selected.
        return index != -1 && index == currentIndex;
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first matching position, so with duplicates the earlier one wins.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    boolean isSameList(Playlist other) {
        // Compares ids only, so two lists whose ids are both null also count as the same list.
        return other != null && Objects.equals(id, other.id);
    }

    /** Same instance, or a playlist with the same id and the same urls in the same order. */
    boolean matches(Object other) {
        if (other == this) return true;
        if (!(other instanceof Playlist)) return false;
        // The memo is keyed by instance identity, so asking again about the same pair returns the
        // cached answer without scanning the urls.
        synchronized (Playlist.class) {
            if (memoPlaylist == this && memoOther == other) return memoResult;
        }
        Playlist list = (Playlist) other;
        // Checking the counts first keeps getUrlAt(i) on the other list inside its range during
        // the loop.
        boolean result = isSameList(list) && list.getCount() == getCount();
        for (int i = 0; result && i < getCount(); i++) {
            result = getUrlAt(i).equals(list.getUrlAt(i));
        }
        // The lock is not held during the scan, so another thread may replace the memo meanwhile;
        // the local result returned here is unaffected.
        synchronized (Playlist.class) {
            memoPlaylist = this;
            memoOther = list;
            memoResult = result;
        }
        return result;
    }

    /** Forgets the memo of matches(), so that the next comparison looks at the lists again. */
    static synchronized void checkState() {
        memoPlaylist = null;
        memoOther = null;
    }

    /** Whether both lists play the same urls in the same order. */
    boolean hasSameOrder(Playlist other) {
        // Compares play order rather than storage order: each side maps positions through its own
        // itemAt, so items [a,b] played in sequence equal items [b,a] shuffled to order [1,0].
        if (other == null || other.getCount() != getCount()) return false;
        for (int pos = 0; pos < getCount(); pos++) {
            if (!getUrlAt(itemAt(pos)).equals(other.getUrlAt(other.itemAt(pos)))) return false;
        }
        return true;
    }

    /** New random play order, starting with the current item. */
    void shuffle() {
        // The current item is left out here so it can be put first below.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest);
        order = new int[items.size()];
        int pos = 0;
        // With no current track every index goes into the shuffled rest; e.g. four items with
        // current 2 give [2, then 0, 1, 3 in random order].
        if (isValidIndex(currentIndex)) order[pos++] = currentIndex;
        for (int i : rest) order[pos++] = i;
    }

    /** Moves to the previous track in play order, wrapping at the start. */
    boolean moveToPrevious() {
        int count = getCount();
        if (count == 0) return false;
        prepareOrder();
        // Without a current track the start counts as position 0, so moving back wraps to the last
        // position.
        int pos = currentIndex == -1 ? 0 : positionOf(currentIndex);
        // Adding count before the modulo keeps the result non-negative: position 0 of 3 gives (0 +
        // 3 - 1) % 3 = 2.
        currentIndex = itemAt((pos + count - 1) % count);
        return true;
    }

    /** Moves to the next track in play order; false (staying put) when an automatic advance ends the list. */
    boolean moveToNext(AdvanceReason reason) {
        int count = getCount();
        if (count == 0) return false;
        prepareOrder();
        // The first move picks the item at position 0 without looking at the repeat mode.
        if (currentIndex == -1) {
            currentIndex = itemAt(0);
            return true;
        }
        boolean automatic = reason == AdvanceReason.AUTOMATIC;
        // ONE_TRACK keeps the same track and still returns true, so the player replays it; a
        // manual next ignores this mode.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK) return true;
        int pos = positionOf(currentIndex) + 1;
        // Past the last position, e.g. position 2 + 1 = 3 with count 3: an automatic advance with
        // repeat OFF stops, anything else wraps to position 0.
        if (pos == count) {
            if (automatic && repeatMode == RepeatMode.OFF) return false;
            pos = 0;
        }
        currentIndex = itemAt(pos);
        return true;
    }

    /** A list switched to SHUFFLE without shuffle() gets its random order on first use. */
    private void prepareOrder() {
        // Without this, itemAt would fall back to sequential order for a list switched to SHUFFLE
        // after it was built.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) shuffle();
    }

    private boolean isShuffled() {
        // An order whose length differs from the item count is ignored, and positions then map to
        // indices one to one.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    /** The item index played at position pos. */
    private int itemAt(int pos) {
        return isShuffled() ? order[pos] : pos;
    }

    private int positionOf(int index) {
        if (!isShuffled()) return index;
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == index) return pos;
        }
        // An index missing from the order is treated as position 0.
        return 0;
    }

    /** Whether the resource arrays hold a playlist (.m3u) entry that the Expander must expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Missing or zero resource ids give empty arrays, so such lists are never expandable.
        String[] types = readArray(context, typesResId);
        String[] files = readArray(context, filesResId);
        for (int i = 0; i < files.length; i++) {
            // The test reads the type of the AudioItem built from the file and the type string,
            // not the raw string itself.
            if (new AudioItem(files[i], "", "", AudioItem.TrackType.fromString(at(types, i))).type
                    == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String[] readArray(Context context, int resId) {
        try {
            // Id 0 is Android's null resource id, so it is read as an empty array instead of being
            // looked up.
            return resId == 0 ? new String[0] : context.getResources().getStringArray(resId);
        } catch (Resources.NotFoundException e) {
            return new String[0];
        }
    }

    private static String at(String[] values, int index) {
        // Lets companion arrays be shorter than the files array or hold null entries; both read as
        // "".
        return values != null && index < values.length && values[index] != null ? values[index] : "";
    }

    private static String orDefault(String value, String defaultValue) {
        // Empty or null values take the default, and a null default becomes "", so the result is
        // never null.
        return value != null && !value.isEmpty() ? value : (defaultValue == null ? "" : defaultValue);
    }

    /** Collects tracks and settings, then build()s the Playlist. */
    static class Builder {
        String id;
        Mode mode = Mode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen owning the list (set by the screens; the list itself does not use it). */
        String activityClassName;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
            // Kept in a static field for every playlist; passing null, as the Expander does,
            // leaves the stored context unchanged.
            if (context != null) appContext = context.getApplicationContext();
        }

        /** Adds one track per entry of the files array; missing titles, descriptions and types are "". */
        Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = readArray(context, filesRes);
            String[] titles = readArray(context, titlesRes);
            String[] descriptions = readArray(context, descriptionsRes);
            String[] types = readArray(context, typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(at(types, i))));
            }
            return this;
        }

        Playlist build() {
            // A builder with no name gives the playlist its id as name.
            Playlist playlist = new Playlist(id, name != null ? name : id, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex is still -1 here, so the first shuffle orders every item at random.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /** Saves a playlist to, or loads one from, a JSON file in the app's files directory. */
    static class Serializer {
        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        long timestamp;
        /**
         * Volatile so that a state set by another thread, such as CANCELLED, is seen by load's
         * checks while it runs.
         */
        volatile State state = State.PENDING;
        private Playlist playlist;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() { return state == State.PENDING; }
        boolean isRunning() { return state == State.RUNNING; }
        boolean isCancelled() { return state == State.CANCELLED; }
        boolean isFailed() { return state == State.FAILED; }

        void save(Context context, String filename) throws IOException {
            // A Serializer made without a playlist fails here and its state stays PENDING.
            if (playlist == null) throw new IOException("No playlist to save");
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The same timestamp goes into the field and into the file, so load() later reads
                // back the value recorded at save time.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // JSON errors are wrapped so callers handle a single exception type; the state is
                // FAILED either way.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Reads the file (FileNotFoundException when absent); a cancelled load keeps no playlist. */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves the state CANCELLED.
            if (state == State.CANCELLED) return;
            state = State.RUNNING;
            String text;
            try (FileInputStream in = context.openFileInput(filename)) {
                text = readText(in);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel that arrives while the file is being read discards the text before it is
            // parsed.
            if (state == State.CANCELLED) return;
            try {
                JSONObject json = new JSONObject(text);
                // "timestamp" is required: a file without it throws JSONException, which ends as
                // an IOException with the state FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // Only RUNNING becomes DONE, so a state set by another thread during parsing is kept
            // rather than overwritten.
            if (state == State.RUNNING) state = State.DONE;
        }

        Playlist toPlaylist(Context context) {
            // Stores the application context again so that a list loaded from a file can still
            // have its asset .m3u entries expanded.
            if (context != null) appContext = context.getApplicationContext();
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
            // The order is written only once shuffle() has run; lists without it are shuffled
            // again on first use in SHUFFLE mode.
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) order.put(index);
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("url", item.url)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year));
            }
            // The keys written here are the keys that fromJson reads back.
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("url"), o.optString("title"),
                        o.optString("description"), AudioItem.TrackType.fromString(o.optString("type")));
                item.album = o.optString("album");
                item.artist = o.optString("artist");
                item.year = o.optString("year");
                items.add(item);
            }
            // A file without an id gives a null id, and optString then uses that null as the name
            // as well.
            String id = json.has("id") ? json.getString("id") : null;
            Playlist playlist = new Playlist(id, json.optString("name", id), items);
            playlist.folder = json.optString("folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // setCurrentIndex turns a stored index that no longer fits the item list into -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("order");
            // A stored order is kept only when its length equals the item count; otherwise order
            // stays null and prepareOrder makes a fresh one.
            if (order != null && order.length() == items.size()) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }
    }

    /** Turns resource arrays into a Builder, replacing each .m3u entry by the tracks it lists. */
    static class Expander {
        String defaultFile, defaultTitle, defaultDescription, defaultTrackType;
        private final String id, name;
        /**
         * Uses Serializer's states, but this class only ever sets PENDING, RUNNING, DONE and
         * CANCELLED.
         */
        private volatile Serializer.State state = Serializer.State.PENDING;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() { return state == Serializer.State.PENDING; }
        boolean isRunning() { return state == Serializer.State.RUNNING; }
        boolean isCancelled() { return state == Serializer.State.CANCELLED; }

        void cancel() {
            state = Serializer.State.CANCELLED;
        }

        /** The expanded entries; when cancelled, the entries expanded so far. Unreadable .m3u entries are dropped. */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Builder(null) leaves the static application context untouched.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            // An expander cancelled before it starts returns a builder that holds only the id and
            // the name.
            if (state == Serializer.State.CANCELLED) return builder;
            state = Serializer.State.RUNNING;
            int count = files == null ? 0 : files.length;
            // Cancellation is checked between entries only, so a .m3u file being read finishes
            // first.
            for (int i = 0; i < count && state != Serializer.State.CANCELLED; i++) {
                String file = orDefault(at(files, i), defaultFile);
                // An entry that is empty and has no default file is skipped.
                if (file.isEmpty()) continue;
                String type = orDefault(at(types, i), defaultTrackType);
                AudioItem entry = new AudioItem(file, orDefault(at(titles, i), defaultTitle),
                        orDefault(at(descriptions, i), defaultDescription), AudioItem.TrackType.fromString(type));
                if (entry.type != AudioItem.TrackType.PLAYLIST) {
                    builder.items.add(entry);
                    continue;
                }
                try {
                    readM3u(entry, builder.items);
                } catch (IOException e) {
                    // An unreadable .m3u entry is logged and skipped, and the entries after it are
                    // still expanded.
                    Log.w(TAG, "Cannot read playlist " + file, e);
                }
            }
            if (state == Serializer.State.RUNNING) state = Serializer.State.DONE;
            return builder;
        }

        /** Adds the tracks of an m3u file; relative entries are resolved against the file's folder. */
        private void readM3u(AudioItem m3u, List<AudioItem> out) throws IOException {
            String text;
            String path = m3u.url;
            boolean remote = m3u.isRemote();
            // E.g. "music/list.m3u" counts as an asset, while "/sdcard/list.m3u" and "file:..."
            // count as local files.
            boolean asset = !remote && !path.startsWith("/") && !path.startsWith("file:");
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                // Connecting and each read may take at most 15 seconds before an IOException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    text = readText(in);
                } finally {
                    connection.disconnect();
                }
            } else if (asset) {
                if (appContext == null) throw new IOException("No context to read assets");
                try (InputStream in = appContext.getAssets().open(path)) {
                    text = readText(in);
                }
            } else {
                if (path.startsWith("file:")) path = path.replaceFirst("^file:(//)?", "");
                try (InputStream in = new FileInputStream(path)) {
                    text = readText(in);
                }
            }
            String title = "";
            // Drops a UTF-8 byte order mark so the first line is not read as a url starting with
            // it.
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) {
                    // The title is the text after the first comma, e.g. "#EXTINF:123,Artist -
                    // Song" gives "Artist - Song"; it applies to the next url line only, then is
                    // reset.
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    continue;
                }
                String url = line;
                // A leading "/" is absolute only in a local or asset list; in a remote list it is
                // resolved against the server below.
                boolean absolute = url.matches("(?i)^https?://.*") || (!remote && url.startsWith("/"));
                if (!absolute) {
                    url = remote ? new URL(new URL(path), url).toString()
                            : path.substring(0, path.lastIndexOf('/') + 1) + url;
                }
                // http(s) urls are URL tracks; entries of an asset list that are not absolute
                // paths are ASSET tracks; everything else is a FILE track.
                AudioItem.TrackType type = url.matches("(?i)^https?://.*") ? AudioItem.TrackType.URL
                        : asset && !url.startsWith("/") ? AudioItem.TrackType.ASSET : AudioItem.TrackType.FILE;
                out.add(new AudioItem(url, orDefault(title, defaultTitle), defaultDescription, type));
                title = "";
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 4096-char chunks; closing the stream is left to the
     * caller.
     */
    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
        return text.toString();
    }
}

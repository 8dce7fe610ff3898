package com.alnedor.ninholettreaunefemme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A live stream's SHOUTCAST v1 statistics (the server's /7.html page). */
class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 1 when the source is connected, 0 when it is not. */
    int status;
    int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    /** The shared "no statistics" instance: callers compare against it. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses a 7.html page: "current,status,peak,max,unique,bitrate,song title" (the title may
     * contain commas). Returns null when the text is not such a page.
     */
    static StreamMetadata parse(String html) {
        if (html == null)
            return null;
        Matcher body = BODY.matcher(html);
        String text = (body.find() ? body.group(1) : html).replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6)
            return null;
        StreamMetadata data = new StreamMetadata();
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.status = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length > 6)
            data.songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return data;
    }
}

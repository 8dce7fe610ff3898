/*
 * An intent service that loads a saved audio cache file into memory, registers the map with
 * AudioCacheService under that file name, and then reports the outcome by local broadcast. The
 * broadcast action ends in the result word. The filename and the caller's MERGE_AND_DELETE flag
 * travel back unchanged for the receiver to act on.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the application's file FILENAME into a new cache map registered under that name;
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no filename) or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.example.ninholettreaunefemme.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        String result = "LOADED";
        // A missing or empty filename gives CANCELLED without touching storage, and the broadcast
        // still goes out.
        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // Defaults to false and is only passed back here; this service does not act on it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE",
                intent != null && intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

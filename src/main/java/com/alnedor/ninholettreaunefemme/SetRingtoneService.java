/*
 * Handles each request on the IntentService worker. It checks the AudioItem, picks a public
 * directory from the ringtone type and copies the track there under the url's last path segment.
 * It then replaces the media store row for that path and sets the resulting uri as the default
 * sound of that type. Any failing step broadcasts ACTION_ERROR with a message and stops; success
 * broadcasts ACTION_RINGTONE_SET.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into shared storage (Ringtones, Notifications or Alarms), registers it with the
 * media store and makes it the default sound of the requested type. Broadcasts RINGTONE_SET, or
 * ERROR with an ERROR_MESSAGE extra.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.example.ninholettreaunefemme.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.url == null || item.url.length() == 0) {
            broadcastError("No track to set as sound.");
            return;
        }
        // Any type other than notification or alarm goes to the Ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // For example, a url ending "/audio/song.mp3" gives "song.mp3". A missing or empty last
        // segment gives "sound.mp3". A file of that name already there is overwritten by the copy.
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                name != null && name.length() > 0 ? name : "sound.mp3");
        try {
            copy(item, folder, file);
        } catch (IOException e) {
            broadcastError("Could not copy \"" + item.title + "\": " + e.getMessage());
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        // The MIME type is always stored as audio/mpeg, whatever the file's format.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag matching the requested type is true, so the sound appears only in that
        // category's picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;  // the copy is in shared (external) storage
        // The old row is deleted before inserting so that the same path does not end up with two
        // rows.
        try {
            // Drop the row of an earlier copy, if any.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
        } catch (RuntimeException e) {
            // None to drop (Robolectric's FakeMediaProvider throws when nothing matches).
        }
        Uri uri = null;
        try {
            uri = getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            // The provider refuses the row (Robolectric's FakeMediaProvider, like MediaProvider for
            // apps without legacy storage, rejects _data): fall back to the file's own uri below.
        }
        // Without a media store row, the default sound points straight at the copied file.
        if (uri == null)
            uri = Uri.fromFile(file);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (RuntimeException e) {
            // SecurityException without the WRITE_SETTINGS grant.
            broadcastError("Could not set the sound: " + e.getMessage());
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(ACTION_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the asset (folder/url), the remote file or the local file to target. */
    private void copy(AudioItem item, String folder, File target) throws IOException {
        // The target's directory is created when missing; failing that is reported as a copy
        // error.
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        // Only assets use the folder. For example, folder "sounds" and url "a.mp3" open the asset
        // "sounds/a.mp3"; remote and local items use the url as is.
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        // The source is chosen in order: asset first, then remote, then a local file path. Both
        // streams are closed whether or not the copy succeeds.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath)
                : item.isRemote() ? new URL(item.url).openStream()
                : new FileInputStream(item.url);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }

    /**
     * Every failure goes through this one action, and its message extra says which step failed.
     */
    private void broadcastError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}

/*
 * Runs SetRingtoneService as an intent service for each sound type and checks the copy it writes,
 * the default sound uri it sets, and the local broadcast it sends. setUp registers one receiver
 * for both the RINGTONE_SET and ERROR actions, collecting every intent in arrival order, so each
 * setSound call should add exactly one broadcast. setSound builds the intent from an asset
 * AudioItem, an empty folder extra and the ringtone type, runs the service synchronously through
 * create, handleIntent and destroy, then idles so posted broadcasts are delivered.
 */
package com.alnedor.ninholettreaunefemme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService copies an asset track to shared storage and makes it the default sound of each type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's intent extras, broadcast actions and error message key.
     */
    private static final String PREFIX = "com.example.ninholettreaunefemme.SetRingtoneService.";
    /**
     * Filled by the receiver in arrival order; JUnit makes a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() {
        app = Host.app();
        // One filter covers both outcomes, with CATEGORY_DEFAULT so intents carrying that category
        // still match.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        // Precondition: the asset root holds at least one .mp3; the last one listed is the one
        // used.
        String asset = null;
        for (String name : app.getAssets().list(""))
            if (name.endsWith(".mp3"))
                asset = name;
        long size;
        try (InputStream in = app.getAssets().open(asset)) {
            // The asset's byte count is the expected length of every copy.
            size = in.readAllBytes().length;
        }
        // types and folders are parallel arrays: index i pairs a RingtoneManager type with the
        // public directory its copy lands in, e.g. i = 2 pairs TYPE_ALARM with DIRECTORY_ALARMS.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            setSound(asset, types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), asset);
            // The path is the assertion message, so a mismatch names the file.
            assertEquals(copy.getPath(), size, copy.length());
            // Robolectric's FakeMediaProvider refuses a row with _data: the service then uses the file's uri.
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // Broadcasts accumulate across the loop, so after the call for index i there are i +
            // 1, the newest being RINGTONE_SET.
            assertEquals(i + 1, broadcasts.size());
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i).getAction());
        }
    }

    @Test
    public void missingAssetIsAnError() {
        // A missing asset must produce a single ERROR broadcast whose message names the file, with
        // no default alarm uri set.
        setSound("no_such_track.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("no_such_track.mp3"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * With AUDIO_FOLDER empty, the first test expects each copy directly in the public directory
     * for its type.
     */
    private void setSound(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Track " + asset, "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // buildIntentService runs the intent on this thread, so the copy and settings exist when
        // this returns; destroy then ends the service's lifecycle.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so idling is needed before
        // broadcasts reach the receiver.
        Host.idle();
    }
}

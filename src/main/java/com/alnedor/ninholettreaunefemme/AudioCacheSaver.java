/*
 * Saves one audio cache map per intent, on the IntentService worker thread, so the writing stays
 * off the main thread. The filename extra selects the map from AudioCacheService.getCacheMap and
 * also names the file it is written to. The outcome goes back to the app as a local broadcast
 * carrying the same filename extra. The service enters the foreground as it is created, so it can
 * be started with startForegroundService.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service writing the cache map registered under FILENAME into the application's
 * file of that name; broadcasts SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Prefix of the extra keys: the incoming intent and the outgoing broadcast both carry the
     * filename under EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.example.ninholettreaunefemme.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, with a small notification.
     */
    static void startInForeground(Service service, int id) {
        final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; below it NotificationCompat ignores the
        // channel id. The lookup skips creating the channel when it is already registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel("audio_cache") == null) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // Android requires a service started with startForegroundService to call startForeground
        // promptly, or the system stops the app.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate, so it runs once per service instance and before the first intent
        // is handled.
        startInForeground(this, 0x0ca5e1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra gives a null filename, which is passed to getCacheMap
        // as it is.
        final String filename = intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, filename);
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // The action ends with the result, for example "...AudioCacheSaver.broadcast.SAVED".
        final Intent broadcast = new Intent("com.example.ninholettreaunefemme.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

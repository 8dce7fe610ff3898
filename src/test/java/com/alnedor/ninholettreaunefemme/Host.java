package com.alnedor.ninholettreaunefemme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android host of the tests: binds the app's two bound services for real and delivers
 * the service intents that the app starts, as the system would.
 */
final class Host {

    /**
     * These are static so that run() and the tests reach the same instances. They stay null until
     * bindServices.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates AudioService and AudioCacheService and lets bindService reach them. */
    static void bindServices() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app());
        // The binder from onBind is handed to Robolectric, so the app's bindService connects to
        // these instances instead of new ones.
        shadow.setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audioService.onBind(null));
        // This binding matches only an intent equal to new Intent(app, AudioCacheService.class).
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), AudioCacheService.class),
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started service intent, and those they start in turn, until none is left.
     * @return the actions run, in order
     */
    static List<String> runStartedServices() {
        return runStartedServicesUntil(null);
    }

    /** Runs started service intents until none is left or one with the action has run. */
    static List<String> runStartedServicesUntil(String action) {
        ShadowApplication shadow = shadowOf(app());
        List<String> actions = new ArrayList<>();
        // The cap of 100 stops services that keep starting each other. The loop then ends without
        // failing.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                break;
            }
            actions.add(intent.getAction());
            run(intent);
            if (action != null && action.equals(intent.getAction())) {
                break;
            }
        }
        // Delivers what the last service broadcast or posted.
        idle();
        return actions;
    }

    @SuppressWarnings("unchecked")
    private static void run(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((type == AudioService.class || type == AudioCacheService.class) && intent.getAction() == null) {
            return; // Robolectric lists bindService intents too: a bind is not a start
        } else if (type == AudioService.class && audioService != null) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (type == AudioCacheService.class && cacheService != null) {
            cacheService.onStartCommand(intent, 0, 1);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // Each IntentService intent gets a fresh instance that is created, runs the intent and
            // is destroyed, as the system does.
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                    .create().handleIntent().destroy();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}

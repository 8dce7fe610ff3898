package com.alnedor.ninholettreaunefemme;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

/** User preferences of the players. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The default preferences' "player_type" ("stream" or "download"), STREAM when unset or unknown. */
    static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException | NullPointerException e) {
            return PlayerType.STREAM;
        }
    }
}

/*
 * Runnable that closes the player's wait-for-metadata dialog and shows a long toast saying the
 * track info could not be obtained.
 */
package com.alnedor.ninholettreaunefemme;

import android.widget.Toast;

final class Audioplayer_1590906940_abb828d27a_ShowTrackInfoError implements Runnable {

    Audioplayer_1590906940_abb828d27a_ShowTrackInfoError(Audioplayer_1590906940_abb828d27a player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1590906940_abb828d27a.DIALOG_WAIT_FOR_METADATA);
        // The player activity serves as the Context for the toast.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
	final Audioplayer_1590906940_abb828d27a player;        
}

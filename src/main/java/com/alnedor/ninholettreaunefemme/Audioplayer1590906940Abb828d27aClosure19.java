package com.alnedor.ninholettreaunefemme;

import android.widget.Toast;

final class Audioplayer1590906940Abb828d27aClosure19 implements Runnable {

    Audioplayer1590906940Abb828d27aClosure19(Audioplayer_1590906940_abb828d27a player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
	final Audioplayer_1590906940_abb828d27a player;        
}

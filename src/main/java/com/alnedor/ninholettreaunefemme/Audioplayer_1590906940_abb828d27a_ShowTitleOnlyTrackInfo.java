/*
 * Runnable that opens the track-info dialog using only the item's title and description, by
 * passing null track info to a new TrackInfoListener.
 */
package com.alnedor.ninholettreaunefemme;

final class Audioplayer_1590906940_abb828d27a_ShowTitleOnlyTrackInfo implements Runnable {

    Audioplayer_1590906940_abb828d27a_ShowTitleOnlyTrackInfo(Audioplayer_1590906940_abb828d27a player, AudioItem audioItem) {
        this.player = player; this.audioItem = audioItem;
    }
    
	@Override
	public final void run() {
        new Audioplayer_1590906940_abb828d27a_TrackInfoListener(player, audioItem).onTrackInfo(null);
	}

	final AudioItem audioItem;
	final Audioplayer_1590906940_abb828d27a player;    
}

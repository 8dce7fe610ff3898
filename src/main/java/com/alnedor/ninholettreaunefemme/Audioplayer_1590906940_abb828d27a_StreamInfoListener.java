/*
 * Listener that sends stream metadata for one fixed audio item to the player's showTrackInfo. On a
 * not-Shoutcast or failed-connection status it stores the stream URL in the player's lastBadHtml.
 */
package com.alnedor.ninholettreaunefemme;

final class Audioplayer_1590906940_abb828d27a_StreamInfoListener implements StreamInfoTask.Listener {

	Audioplayer_1590906940_abb828d27a_StreamInfoListener(Audioplayer_1590906940_abb828d27a player, AudioItem audioItem) {
        this.player = player; this.audioItem = audioItem;
    }

	@Override
	public final void onMetadata(StreamMetadata metadata) { 
        // The item fixed at construction is passed along, so the metadata stays paired with the
        // item it was requested for.
        player.showTrackInfo(audioItem, metadata);		
	}

	@Override
	public final void onStatus(String url, int status) {
		// Remember the stream whose statistics failed, so that they are not asked for again.
		if (status == StreamInfoTask.STATUS_NOT_SHOUTCAST || status == StreamInfoTask.STATUS_CONNECTION_FAILED) {
			player.lastBadHtml = url;
		}
	}
    
	final AudioItem audioItem;
	final Audioplayer_1590906940_abb828d27a player;
}

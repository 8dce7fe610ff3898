package com.alnedor.ninholettreaunefemme;

final class Audioplayer_1590906940_abb828d27a_StreamInfoListener implements StreamInfoTask.Listener {

	Audioplayer_1590906940_abb828d27a_StreamInfoListener(Audioplayer_1590906940_abb828d27a player, AudioItem audioItem) {
        this.player = player; this.audioItem = audioItem;
    }

	@Override
	public final void onMetadata(StreamMetadata metadata) { 
        Audioplayer_1590906940_abb828d27a.access$3200(player, audioItem, metadata);		
	}

	@Override
	public final void onStatus(String html, int status) {
		// Keep the returned text for the two failure statuses.
		if (status == -3 || status == -1) {
			player.lastBadHtml = html;
		}
	}
    
	final AudioItem audioItem;
	final Audioplayer_1590906940_abb828d27a player;
}

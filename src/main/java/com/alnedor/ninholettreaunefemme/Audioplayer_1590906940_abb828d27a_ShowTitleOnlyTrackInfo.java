package com.alnedor.ninholettreaunefemme;

final class Audioplayer_1590906940_abb828d27a_ShowTitleOnlyTrackInfo implements Runnable {

    Audioplayer_1590906940_abb828d27a_ShowTitleOnlyTrackInfo(Audioplayer_1590906940_abb828d27a player, AudioItem audioItem) {
        this.player = player; this.audioItem = audioItem;
    }
    
	@Override
	public final void run() {
        player.removeDialog(Audioplayer_1590906940_abb828d27a.DIALOG_WAIT_FOR_METADATA);
        player.metadataTask = null;
        player.trackInfoItem = null;
        player.trackInfoTitle = audioItem.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1590906940_abb828d27a.DIALOG_TRACK_INFO);
	}

	final AudioItem audioItem;
	final Audioplayer_1590906940_abb828d27a player;    
}

package com.alnedor.ninholettreaunefemme;

final class Audioplayer_1590906940_abb828d27a_ShowTitleOnlyTrackInfo implements Runnable {

    Audioplayer_1590906940_abb828d27a_ShowTitleOnlyTrackInfo(Audioplayer_1590906940_abb828d27a player, AudioItem audioItem) {
        this.player = player; this.audioItem = audioItem;
    }
    
	@Override
	public final void run() {
        player.removeDialog(3);
        Audioplayer_1590906940_abb828d27a.access$4900(player);
        Audioplayer_1590906940_abb828d27a.access$5100(player);
        player.trackInfoTitle = audioItem.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        Audioplayer_1590906940_abb828d27a.access$4700(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
	}

	final AudioItem audioItem;
	final Audioplayer_1590906940_abb828d27a player;    
}

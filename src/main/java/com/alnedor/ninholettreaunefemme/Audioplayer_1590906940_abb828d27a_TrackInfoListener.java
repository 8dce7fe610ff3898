package com.alnedor.ninholettreaunefemme;

final class Audioplayer_1590906940_abb828d27a_TrackInfoListener implements TrackInfoListener {

    Audioplayer_1590906940_abb828d27a_TrackInfoListener(Audioplayer_1590906940_abb828d27a player, AudioItem audioItem) {
        this.player = player; this.audioItem = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { 
        player.removeDialog(3);
        Audioplayer_1590906940_abb828d27a.access$4900(player);
        player.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = audioItem.description;
        Audioplayer_1590906940_abb828d27a.access$4700(player);
        player.showingTrackInfo = true;
        Audioplayer_1590906940_abb828d27a.access$5100(player);
        player.showDialog(2);
	}
    
	final AudioItem audioItem;
	final Audioplayer_1590906940_abb828d27a player;
}

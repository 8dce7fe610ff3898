/*
 * Fills the player's track-info fields from the audio item and optional track info, closes the
 * wait-for-metadata dialog, and opens the track-info dialog.
 */
package com.alnedor.ninholettreaunefemme;

final class Audioplayer_1590906940_abb828d27a_TrackInfoListener implements TrackInfoListener {

    Audioplayer_1590906940_abb828d27a_TrackInfoListener(Audioplayer_1590906940_abb828d27a player, AudioItem audioItem) {
        this.player = player; this.audioItem = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { 
        player.removeDialog(Audioplayer_1590906940_abb828d27a.DIALOG_WAIT_FOR_METADATA);
        // Clears the pending metadata task once a result has arrived.
        player.metadataTask = null;
        player.trackInfoTitle = audioItem.title;
        // Null track info, as sent by ShowTitleOnlyTrackInfo, sets artist, album and year to empty
        // strings, so values from an earlier track are not shown.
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
        // Each new track info starts scrolled to the top.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.trackInfoItem = null;
        // The dialog is shown only after every track-info field has been set.
        player.showDialog(Audioplayer_1590906940_abb828d27a.DIALOG_TRACK_INFO);
	}
    
	final AudioItem audioItem;
	final Audioplayer_1590906940_abb828d27a player;
}

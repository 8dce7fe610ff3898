package com.alnedor.ninholettreaunefemme;

/** Receives the tags read by a FileInfoTask or an AssetInfoTask (null when they could not be read). */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

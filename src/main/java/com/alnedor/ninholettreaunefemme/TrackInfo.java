package com.alnedor.ninholettreaunefemme;

/** The tags of a track file; each is "" when absent. */
class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}

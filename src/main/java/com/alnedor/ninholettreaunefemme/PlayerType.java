package com.alnedor.ninholettreaunefemme;

/** How remote tracks are played: streamed, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}

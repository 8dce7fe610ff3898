package com.alnedor.ninholettreaunefemme;

/** What a PlaylistManager is doing or last did. */
public enum PlaylistStatus {
    /**
     * Each phase has a running state followed by its possible outcomes.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

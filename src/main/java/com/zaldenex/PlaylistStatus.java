package com.zaldenex;

/**
 * Status of the playlist manager, as stored and broadcast.
 */
public enum PlaylistStatus {
    /**
     * Stored by name; renaming a constant makes readStatus fail on stored values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

/*
 * Lists the playlist manager's statuses: load, expand and save outcomes, plus UNKNOWN.
 */
package com.DorvoNex;

/**
 * Status of the playlist manager, kept in its preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

/*
 * The states a playlist manager records for loading, expanding and saving a playlist.
 */
package com.mivorio.dev720744.app832398;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; stored by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

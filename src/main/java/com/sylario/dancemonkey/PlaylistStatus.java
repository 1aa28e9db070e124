/*
 * Names each state the playlist manager can be in while loading, expanding or saving the shared
 * playlist.
 */
package com.sylario.dancemonkey;

/**
 * Where the PlaylistManager stands with the shared playlist; stored by name in its preferences.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

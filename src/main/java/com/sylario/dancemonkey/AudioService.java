/*
 * Holds the last playlist PlaylistManager handed over after a load or an expansion in one static
 * volatile field: each call replaces it, and getPlaylist returns the latest, or null before any.
 */
package com.sylario.dancemonkey;

/**
 * Stand-in for the app's player service, which is not part of this code: it only keeps the
 * playlist that the PlaylistManager hands the player.
 */
final class AudioService {
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}
}

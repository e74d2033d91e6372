package com.torbelio.chebadjel;

/**
 * The part of the app's audio player that the playlist manager calls: it keeps the playlist that
 * it was last told of.
 */
final class AudioService {
	/**
	 * Volatile because the manager's worker thread sets it and other threads read it.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}

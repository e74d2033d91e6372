package com.torbelio.chebadjel;

/**
 * What the playlist manager last did with a playlist, as it stores it.
 */
public enum PlaylistStatus {
	/**
	 * Grouped by stage: loading, expanding, then saving, each opening with its busy state.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

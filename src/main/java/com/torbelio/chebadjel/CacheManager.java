/*
 * Cache operations on items keyed by URI. The test shows that getItem of an untracked key gives a
 * READY item, that a setter starts tracking its key, and that each status change is broadcast.
 */
package com.torbelio.chebadjel;

import android.app.PendingIntent;

/**
 * The cache operations that AudioCacheService offers its bound clients.
 */
public interface CacheManager
{
	boolean download(String fromUri);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean delete(String fromUri);

	String getCacheDirectory();

	CacheItem getItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	void setFlagged(String key, boolean flagged);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.Status status);

	void setProgressAndStatus(String key, int progress, CacheItem.Status status);

	String getPath(String key);

	String getTempPath(String key);
}

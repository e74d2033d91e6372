/*
 * Told the key and new status each time a cache item's status is set.
 */
package com.torbelio.chebadjel;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}

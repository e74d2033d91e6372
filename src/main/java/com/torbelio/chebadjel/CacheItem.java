package com.torbelio.chebadjel;

/**
 * One URI in the audio cache: where its file goes, where it is downloaded to first, how far the
 * download has come, and whether the file is in the cache (the flag).
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * An empty path means not yet set; getPath then computes one.
	 */
	public String path = "";
	public String tempPath = "";
	public Status status = Status.READY;
	public int progress;
	// Set by a DOWNLOADED reply, cleared by a delete.
	public boolean flagged;

	/**
	 * The item given for a key that is not tracked.
	 */
	public static CacheItem empty()
	{
		// A new instance each call, so no caller shares it with another.
		return new CacheItem();
	}
}

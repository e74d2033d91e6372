/*
 * Runs on the IntentService worker thread. The file is read into a new map that uses
 * AudioCacheService.defaultCapacity() and has no delete listener. Only a read that finishes
 * without a stop is handed to AudioCacheService, so a map from a failed or cancelled read is
 * dropped.
 */
package com.torbelio.chebadjel;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, carrying MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends ReplyingIntentService
{
	private static final String BROADCAST_PREFIX = "com.torbelio.chebadjel.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		String result;
		try
		{
			map.read(this, filename);
			// A stop during the read does not interrupt it. The flag is checked only afterwards,
			// and the finished map is then thrown away as CANCELLED.
			result = cancelled ? "CANCELLED" : "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gets its own reply instead of ERROR.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		if ("LOADED".equals(result))
		{
			AudioCacheService.registerMap(filename, map);
		}
		final Intent reply = new Intent(BROADCAST_PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.torbelio.chebadjel.extra.FILENAME", filename);
		// MERGE_AND_DELETE is passed back unchanged, false when absent, so the reply's receiver
		// knows what the request asked for.
		reply.putExtra("com.torbelio.chebadjel.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.torbelio.chebadjel.extra.MERGE_AND_DELETE", false));
		localBroadcastManager.sendBroadcast(reply);
	}
}

package com.torbelio.chebadjel;

import android.app.PendingIntent;
import android.content.Intent;

import com.torbelio.chebadjel.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: KEY becomes flagged and
 * DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file,
 * else a new one), and that file is written. It is started as a foreground service and replies
 * SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends ReplyingIntentService
{
	private static final String EXTRA_PREFIX = "com.torbelio.chebadjel.extra.";
	private static final String BROADCAST_PREFIX = "com.torbelio.chebadjel.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Other actions are ignored without any reply.
		if (intent == null || !"com.torbelio.chebadjel.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		final Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_PREFIX + "KEY", key);
		// ERROR by default, so any IOException below is reported as ERROR with the KEY.
		reply.setAction(BROADCAST_PREFIX + "ERROR");
		try
		{
			// A registered map is changed in place, so it keeps the change even if the write fails
			// or is cancelled. A map read from the file here is never registered.
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				try
				{
					map.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A new cache file is made.
				}
			}
			map.setFlagged(key, true);
			map.setStatus(key, Status.DOWNLOADED);
			// Cancel is checked after the map is changed and only stops the write.
			if (cancelled)
			{
				reply.setAction(BROADCAST_PREFIX + "CANCELLED");
			}
			else
			{
				map.write(this, filename);
				reply.setAction(BROADCAST_PREFIX + "SAVED");
				// PATH, AUTOPLAY and AUTOPLAY_INTENT are passed on only with SAVED.
				reply.putExtra(EXTRA_PREFIX + "PATH", intent.getStringExtra(EXTRA_PREFIX + "PATH"));
				reply.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
				final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
				reply.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		localBroadcastManager.sendBroadcast(reply);
	}
}

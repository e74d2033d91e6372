package com.torbelio.chebadjel;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. It is started as
 * a foreground service and replies SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends ReplyingIntentService
{
	private static final String BROADCAST_PREFIX = "com.torbelio.chebadjel.AudioCacheSaver.broadcast.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache file services while they run in the foreground, on the channel
	 * that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		// The channel id must match the one AudioCacheService creates.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The same notification id as AudioCacheUpdater, so the two services share one
		// notification.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findMap(filename);
		// ERROR is also the reply when no map is registered under the filename, cancelled or not.
		String result = "ERROR";
		if (map != null && cancelled)
		{
			// Cancel is checked only before writing; a write in progress finishes.
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				map.write(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		final Intent reply = new Intent(BROADCAST_PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader, the reply carries no MERGE_AND_DELETE.
		reply.putExtra("com.torbelio.chebadjel.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(reply);
	}
}

/*
 * Keeps the cache map of downloaded audio items, keyed by URI, for the current cache file name,
 * and drives four helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by starting them with intents. Requests arrive either as start-command
 * actions or as direct calls through the binder. Results come back as local broadcasts to four
 * receivers, which are registered in onCreate and unregistered in onDestroy. Shared fields tie the
 * flow together: pendingSaveFilename and pendingLoadFilename stop duplicate saves and loads,
 * pendingDownloads and activeDownloadCount keep the service in the foreground while downloads run,
 * and lastChangeMillis against lastSaveMillis decides whether a save is needed. Status changes in
 * the map are re-broadcast as STATUS_CHANGE, and a static table lets any component find a map by
 * its file name.
 */
package com.torbelio.chebadjel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.torbelio.chebadjel.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by passing item queries and updates to the active cacheMap, and adds
 * download, delete, save and load operations on top of it.
 */
public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Returning true asks Android to call onRebind, not onBind, when a client binds again after
	 * every client has unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	// default cache capacity
	static int defaultCapacity()
	{
		return 1024;
	}

	/**
	 * Cache file name that the active cacheMap belongs to; switchTo sets it. SAVE_CACHE and
	 * LOAD_CACHE fall back to it when no name is given, and downloader replies are matched against
	 * it.
	 */
	String currentFilename = "";
	/**
	 * A load that waits for the current save: each saver outcome starts it and clears it, and
	 * startLoader and the LOADED handler clear it once that name is loaded.
	 */
	private String queuedFilename = "";

	/**
	 * Name of the load in flight. startLoader skips a second request for the same name, and loader
	 * replies for any other name are ignored. It is cleared on LOADED for the current file, and on
	 * CANCELLED, FILE_NOT_FOUND and ERROR.
	 */
	private String pendingLoadFilename;
	/**
	 * Stamped on each map status change and after each load or merge; together with lastSaveMillis
	 * it drives hasUnsavedChanges.
	 */
	private long lastChangeMillis;
	/**
	 * Copied from pendingSaveMillis only when a matching SAVED broadcast arrives.
	 */
	private long lastSaveMillis;
	/**
	 * Start time of the pending save. Stamping the start rather than the end keeps changes made
	 * during the save unsaved: a save starting at 1000 and a change at 1500 leave lastSaveMillis
	 * 1000 < lastChangeMillis 1500 once SAVED arrives.
	 */
	private long pendingSaveMillis;
	/**
	 * URIs handed to the downloader and not yet finished. The set is created lazily by
	 * markDownloading and reset to null as soon as its last entry is removed, so null means none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the save in flight, or empty when none. startSaver rejects empty names, so the empty
	 * value never matches a real request.
	 */
	private String pendingSaveFilename;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of unfinished foreground requests; see showForegroundNotification.
	 */
	private int activeDownloadCount;

	/**
	 * All traffic with the helper services and with listeners goes through in-process local
	 * broadcasts.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;


	private StatusListener statusListener;
	/**
	 * Reports deletions carried out by the map itself: success sends DELETED, failure sends ERROR
	 * with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String filename, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(filename, path);
			}
			else
			{
				broadcastErrorFor(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Active map. switchTo and the merging LOADED path replace it, and onDestroy sets it to null,
	 * which is why the accessors below check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get handles to the LBM and notification service.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Stays null below Android O, where no channel is created; the notification builder still
		// uses the id "audio_cache".
		String channelId = null;
		// Notification channels exist only from Android O, and posting on these versions needs
		// one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// Low importance shows the download notification without sound; the settings below
			// also turn off badge, lights and vibration, and hide it on the lock screen.
			int importance = NotificationManager.IMPORTANCE_LOW;
			channelId = "audio_cache";
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}




		// Make sure there is a usable cache map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
		}
		// Hooking mapStatusListener makes every status change stamp lastChangeMillis and be
		// re-broadcast.
		cacheMap.statusListener = mapStatusListener;

		// Each receiver is registered only while its field is null, so one receiver is live per
		// kind until onDestroy clears it.
		if ( downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.torbelio.chebadjel.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torbelio.chebadjel.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torbelio.chebadjel.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.torbelio.chebadjel.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torbelio.chebadjel.FileDownloader.broadcast.ERROR");
			// Every broadcast this service sends itself also adds CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if ( saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.torbelio.chebadjel.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torbelio.chebadjel.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torbelio.chebadjel.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// No save counts as in progress for a freshly registered saver receiver.
			pendingSaveFilename = "";
		}
		if ( loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.torbelio.chebadjel.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torbelio.chebadjel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torbelio.chebadjel.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torbelio.chebadjel.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// Likewise no load counts as in progress.
			pendingLoadFilename = "";
		}
		if (updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.torbelio.chebadjel.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torbelio.chebadjel.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torbelio.chebadjel.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Dispatches on the intent action. START only brings the service up so its receivers listen,
	 * and SET_ITEM does nothing here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.torbelio.chebadjel.AudioCache.action.START"))
		{
			// We need to do nothing here really, we just need the service to
			// start up, so that we receive broadcasts from the loader
		}
		else if (action.equals("com.torbelio.chebadjel.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFilename; if both are empty,
			// startSaver gets an empty or null name and returns without saving.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped while hasUnsavedChanges is false.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.torbelio.chebadjel.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.torbelio.chebadjel.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// The same fallback applies here; startLoader ignores empty names and repeat requests
			// for the load in flight.
			startLoader(filename);
		}
		else if (action.equals("com.torbelio.chebadjel.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("com.torbelio.chebadjel.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.torbelio.chebadjel.extra.FROM_URI");
			final boolean autoplay = intent.getBooleanExtra("com.torbelio.chebadjel.extra.AUTOPLAY", false);
			final boolean overwrite = intent.getBooleanExtra("com.torbelio.chebadjel.extra.OVERWRITE", false);
			// The optional PendingIntent is passed on to the downloader and fired when the
			// download finishes with AUTOPLAY set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.chebadjel.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.torbelio.chebadjel.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.torbelio.chebadjel.extra.FROM_URI");
			delete(fromUri);
		}
		// START_NOT_STICKY: once killed, Android does not recreate the service until another start
		// request arrives.
		return START_NOT_STICKY;
	}




	private void showForegroundNotification(Notification notification)
	{
		// Every call counts one more foreground request. hideForegroundNotification counts one back
		// down, on DOWNLOADED, CANCELLED or ERROR for a pending key, or for a request that queued
		// nothing. The count is clamped at zero, and the foreground notification is removed only
		// when it reaches zero.
		activeDownloadCount++;
		// startForeground with the same notification id replaces the shown notification, so any
		// number of pending downloads share one notification.
		startForeground(R.id.audio_download_notification, notification);
	}
	private void hideForegroundNotification()
	{
		activeDownloadCount--;
		if (activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;
			// Once the last download is done, the map is saved if it changed, before the service
			// leaves the foreground.
			saveCurrentIfChanged();
			// Passing true also removes the notification.
			stopForeground(true);
		}
	}
	/**
	 * Saves under currentFilename; an empty name makes startSaver return without doing anything.
	 */
	private void saveCurrentIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, cacheMap);
		}
	}


	/**
	 * Saves the active map under the given name whether or not it changed; startSaver does the
	 * checks.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}
	private void startSaver(String filename, AudioCacheMap thisMap)
	{
		if (filename == null || filename.length() == 0 || thisMap == null)
		{
			return;
		}
		// One save per name at a time. A save for a different name replaces pendingSaveFilename,
		// so the receiver then ignores the earlier name's reply.
		if ( filename.equals(pendingSaveFilename))
		{
			// Save is already in progress
			return;
		}

		Intent saver = new Intent(this, AudioCacheSaver.class);
		// Registering the map first makes findMap(filename) return this map while the save runs.
		registerMap(filename, thisMap);
		saver.putExtra("com.torbelio.chebadjel.extra.FILENAME", filename);
		pendingSaveFilename = filename;
		pendingSaveMillis = System.currentTimeMillis();
		// The saver is started as a foreground service, so it can run while the app is in the
		// background on Android O and later.
		ContextCompat.startForegroundService(this, saver);
	}



	final void startLoader(String filename)
	{
		// Don't attempt load if file name is invalid
		if (filename == null || filename.length() == 0)
		{
			return;
		}
		// Only the name is compared, so a second request for a name already loading does nothing
		// until a loader reply clears pendingLoadFilename.
		if ( filename.equals(pendingLoadFilename))
		{
			// Load is already in progress
			return;
		}
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.torbelio.chebadjel.extra.FILENAME", filename);
		pendingLoadFilename = filename;
		startService(loader);
		// Starting the queued name directly means no later save outcome starts it a second time.
		if ( filename.equals(queuedFilename))
		{
			queuedFilename = "";
		}
	}


/**
 * Cache maps keyed by file name
 */
	private static Map<String, AudioCacheMap> sharedMaps;
	/**
	 * A null map removes the name's entry; empty names are ignored. The table is static, so every
	 * service instance in the process shares it, and a ConcurrentHashMap lets other threads read
	 * it while it changes.
	 */
	public static void registerMap(String filename, AudioCacheMap thisMap)
	{
		if (filename == null || filename.length() == 0)
		{
			return;
		}
		if (sharedMaps == null)
		{
			sharedMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (thisMap != null)
		{
			sharedMaps.put(filename, thisMap);
		}
		else
		{
			sharedMaps.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap findMap(String filename)
	{
		if (filename == null || filename.length() == 0 || sharedMaps == null)
		{
			return null;
		}
		return sharedMaps.get(filename);
	}

	/**
	 * Makes newFilename the current file. If no map is registered under it, a new empty map is
	 * installed, registered and queued for loading. Otherwise the registered map is adopted, its
	 * listeners are pointed at this service and, with merge set, the current entries are merged
	 * into it first.
	 */
	final void switchTo(String newFilename, boolean merge)
	{
		AudioCacheMap newMap = findMap(newFilename);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerMap(newFilename, cacheMap);
			startLoader(newFilename);
		}
		else
		{
			newMap.deleteListener = deleteListener;
			newMap.statusListener = mapStatusListener;
			// Skipping the case where both maps are the same object stops a map being merged into
			// itself.
			if (merge && cacheMap != null && newMap != cacheMap)
			{
				newMap.mergeFrom(cacheMap);
			}
			cacheMap = newMap;
		}
		// Set in both branches, so later downloads and saves are tagged with the new name.
		currentFilename = newFilename;
	}

	private boolean hasUnsavedChanges()
	{
		// Both stamps are wall-clock times in milliseconds. Any status change after the start of
		// the last confirmed save counts as unsaved. If the stamps are equal, or both are zero,
		// nothing is unsaved.
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * The set ignores duplicates, so marking a URI again from the DOWNLOADING broadcast changes
	 * nothing.
	 */
	private void markDownloading(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}
	/**
	 * Null-safe: returns false when the set has not been created or the URI is null.
	 */
	final boolean isDownloading(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

/**
 * Enqueues a file for download unless it is already cached or already
 * downloading.
 *
 * @param fromUri URI of file to download
 * @return <code>true</code> if the file is already cached, already
 * downloading, or has been enqueued; <code>false</code> otherwise.
 */
	public final boolean download(String fromUri)
	{
		// Same as enqueueDownload without overwrite, autoplay or an autoplay intent.
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused. Callers set the content text, and the progress handler sets the
	 * progress bar, before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}


	/**
	 * The duplicate check comes before showForegroundNotification, so repeat requests do not raise
	 * the foreground count. Every later early return calls hideForegroundNotification to balance
	 * it. Example: with one download running the count is 1; a request for a file already cached
	 * raises it to 2, then hide lowers it to 1, and the notification stays. Returns true when the
	 * file is already downloading, still present in the cache, or newly queued.
	 */
	public final boolean enqueueDownload(final String fromUri,
	                               final boolean overwrite,
	                               final boolean autoplay,
	                               final PendingIntent autoplayIntent)
	{
		if (isDownloading(fromUri))
		{
			// This file is already downloading. Don't re-request.
			return true;
		}

		// Keep the service in the foreground while downloads are pending.
		showForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
		{
			hideForegroundNotification();
			return false;
		}
		if (!overwrite && cacheMap.isCached(fromUri))
		{
			// The cached entry is trusted only if its file still exists; otherwise control falls
			// through and the file is downloaded again.
			final String path = cacheMap.getPath(fromUri);
			File f = new File(path);

			// The file may have been deleted manually; only report it as
			// cached if it still exists.
			if (f.exists())
			{
				cacheMap.setStatus(fromUri, Status.READY);
				broadcastAlreadyInCache(fromUri, path);
				hideForegroundNotification();
				return true;
			}
		}
		// Without connectivity nothing is queued and the item's status is left unchanged.
		if (!Connectivity.isAvailable())
		{
			hideForegroundNotification();
			return false;
		}

		// Setting QUEUED also fires mapStatusListener, which marks the map as changed.
		cacheMap.setStatus(fromUri, Status.QUEUED);
		// The result of mkdirs is ignored, because it also returns false when the directory
		// already exists.
		new File(cacheMap.getDirectory()).mkdirs();
		final String tempPath = cacheMap.createTempPath(fromUri);
		cacheMap.setTempPath(fromUri, tempPath);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.torbelio.chebadjel.extra.FROM_URI", fromUri);
		// TO_PATH is the final cache path; the temp path is only recorded in the map.
		intent.putExtra("com.torbelio.chebadjel.extra.TO_PATH", cacheMap.getPath(fromUri));
		intent.putExtra("com.torbelio.chebadjel.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.torbelio.chebadjel.extra.AUTOPLAY", autoplay);
		// The downloader echoes this name back, which lets FileDownloaderReceiver tell whether a
		// reply belongs to the current map or to another cache file.
		intent.putExtra("com.torbelio.chebadjel.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.torbelio.chebadjel.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			intent.putExtra("com.torbelio.chebadjel.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.torbelio.chebadjel.extra.OVERWRITE", false);

		// A response of type text/html is listed as unacceptable.
		ArrayList<String> mimes = new ArrayList<String>();
		mimes.add("text/html");
		intent.putStringArrayListExtra("com.torbelio.chebadjel.extra.UNACCEPTABLE_MIME_TYPES", mimes);
		startService(intent);

		// Marked after the service is started; the DOWNLOADING broadcast marks the URI again.
		markDownloading(fromUri);
		return true;
	}


/**
 * Deletes the cached file for the given URI asynchronously, if it exists, and
 * clears the item's flag.
 *
 * @return <code>true</code> if the item was cached and its deletion was
 * handled; <code>false</code> otherwise.
 */
	public final boolean delete(final String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
		{
			return false;
		}
		if (!Connectivity.isAvailable())
		{
			return false;
		}
		if ( !cacheMap.isCached(fromUri))
		{
			return false;
		}
		final String path = cacheMap.getPath(fromUri);
		if (path != null && path.length() > 0)
		{
			if (new File(path).exists())
			{
				// Deletion runs asynchronously; the flag and status are updated only in the
				// callback, after the file is gone.
				new FileDeleteTask(new FileDeleteTask.Callback()
				{
					@Override
					public final void onResult(boolean success)
					{
						if (success)
						{
							cacheMap.setFlagged(fromUri, false);
							cacheMap.setStatus(fromUri, Status.READY);
							broadcastDeleted(fromUri, path);
						}
						else
						{
							broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			}
			else
			{
				// If the file is already missing, the entry is reset right away and no DELETED
				// broadcast is sent.
				cacheMap.setFlagged(fromUri, false);
				cacheMap.setStatus(fromUri, Status.READY);
			}
		}
		return true;
	}



	/**
	 * Returns the name of the folder used to store downloaded audio cache files.
	 *
	 * @return path to cache folder, or empty string if there is no cache map
	 */
	public final String getCacheDirectory()
	{
		if (cacheMap != null)
		{
			return cacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * These accessors pass each call to the active map. Without one, as after onDestroy, they
	 * return "", false or CacheItem.empty(), or do nothing.
	 */
	public final CacheItem getItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isTracked(key);
		}
		return false;
	}

	public final boolean isCached(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final void setFlagged(String key, boolean flagged)
	{
		if (cacheMap != null)
		{
			cacheMap.setFlagged(key, flagged);
		}
	}

	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setProgressAndStatus(String key, int progress, Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	public final String getPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getTempPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getTempPath(key);
		}
		return "";
	}


	/**
	 * Receivers are removed first, so no helper reply reaches this instance while it is torn down.
	 */
	@Override
	public void onDestroy()
	{
		if ( downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFilename = "";
		}
		if ( loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}


		// Called while cacheMap is still set, so startSaver registers the map under
		// currentFilename before the field is cleared below.
		saveCurrentIfChanged();

		// The map stays reachable through the static table, so its listeners are detached to stop
		// it calling into this destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Turns each map status change into three things: a lastChangeMillis stamp, which makes
	 * hasUnsavedChanges true; a STATUS_CHANGE broadcast carrying the status name and the key under
	 * the FILE extra; and a call to the external statusListener when one is set.
	 */
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, Status status)
		{
			lastChangeMillis = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.torbelio.chebadjel.extra.STATUS", status.name());
			intent.putExtra("com.torbelio.chebadjel.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};


	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that gives the client direct access to this
		// service.
		return new ServiceBinder<AudioCacheService>(this);
	}


	// ===========================================================================
	// Receivers
	// ===========================================================================


	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles downloader replies. A reply is applied to the active map when it is tagged with
		 * currentFilename or when the map already tracks the URI. Downloads tagged with another
		 * cache file are also handed to the updater.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.AUDIO_CACHE_FILENAME");
			// Tags are fixed at enqueue time, so after a switchTo, replies for earlier downloads
			// count as foreign unless the new map tracks the URI.
			final boolean belongsToCurrentFile = (filename != null && filename.equals(currentFilename));

			if ("com.torbelio.chebadjel.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra("com.torbelio.chebadjel.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
				{
					// Nothing to do
					return;
				}
				final String path = intent.getStringExtra("com.torbelio.chebadjel.extra.TO_PATH");
				// Marking the URI keeps pendingDownloads in step with downloads that started
				// outside enqueueDownload. The foreground count is not changed here.
				if (belongsToCurrentFile || cacheMap.isTracked(uri))
				{
					cacheMap.setStatus(uri, Status.DOWNLOADING);
					markDownloading(uri);
					Intent downloading = new Intent();
					downloading.setAction("com.torbelio.chebadjel.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.torbelio.chebadjel.extra.FROM_URI", uri);
					downloading.putExtra("com.torbelio.chebadjel.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloading);
				}
			}
			if ("com.torbelio.chebadjel.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String uri = intent.getStringExtra("com.torbelio.chebadjel.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
				{
					// Nothing to do
					return;
				}
				if (belongsToCurrentFile || cacheMap.isTracked(uri))
				{
					final String path = intent.getStringExtra("com.torbelio.chebadjel.extra.TO_PATH");
					// A finished download is flagged and set to DOWNLOADED, and both changes fire
					// mapStatusListener.
					cacheMap.setFlagged(uri, true);
					cacheMap.setStatus(uri, Status.DOWNLOADED);
					if (intent.getBooleanExtra("com.torbelio.chebadjel.extra.AUTOPLAY", false))
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.chebadjel.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								// A pending intent that was already cancelled throws
								// CanceledException, which is ignored, so autoplay is simply
								// skipped.
								autoplayIntent.send();
							}
							catch (final PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Worked out before the URI leaves the set, because isDownloading would return
					// false afterwards.
					boolean clearNotification = (belongsToCurrentFile || isDownloading(uri));
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(uri, path);
					if (clearNotification)
					{
						hideForegroundNotification();
					}
				}

				// Also runs when the block above handled a tracked URI, so a download tagged with
				// another cache file is recorded in that file as well.
				if (!belongsToCurrentFile)
				{
					// The file belongs to another cache file; let the updater
					// record it there.
					final String path = intent.getStringExtra("com.torbelio.chebadjel.extra.TO_PATH");
					// The updater needs the cache file name, the key and the path; if any is
					// missing, nothing is started.
					if ( filename == null || filename.isEmpty()
							|| uri == null || uri.isEmpty()
							|| path == null || path.isEmpty())
					{
						return;
					}
					Intent service = new Intent("com.torbelio.chebadjel.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					// All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT,
					// and then the updater's own key names are added.
					service.putExtras(intent.getExtras());
					service.putExtra("com.torbelio.chebadjel.extra.AUDIO_CACHE_FILENAME", filename);
					service.putExtra("com.torbelio.chebadjel.extra.KEY", uri);
					service.putExtra("com.torbelio.chebadjel.extra.PATH", path);
					ContextCompat.startForegroundService(AudioCacheService.this, service);
				}
				return;

			}
			if ("com.torbelio.chebadjel.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String uri = intent.getStringExtra("com.torbelio.chebadjel.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
				{
					// Nothing to do
					return;
				}
				// Progress for URIs unrelated to the active map leaves the notification untouched.
				if (!belongsToCurrentFile && !cacheMap.isTracked(uri))
				{
					return;
				}
				final long bytesTransferred = intent.getLongExtra("com.torbelio.chebadjel.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.torbelio.chebadjel.extra.TOTAL_BYTES", 0);
				final String fullPath = intent.getStringExtra("com.torbelio.chebadjel.extra.TO_PATH");
				// Shows only the last path segment: "/cache/a.mp3" becomes "a.mp3", a backslash is
				// tried when there is no slash, and a string with neither is shown whole.
				String path = "";
				if (fullPath != null)
				{
					path = fullPath;
					int start = path.lastIndexOf('/');
					if (start < 0)
					{
						start = path.lastIndexOf('\\');
					}
					if (start >= 0)
					{
						path = path.substring(start+1);
					}
				}

				final Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int) totalBytes, (int) bytesTransferred, false)
						.build();
				// Using the foreground notification's id updates that notification in place rather
				// than posting a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if ("com.torbelio.chebadjel.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.torbelio.chebadjel.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
				{
					// Nothing to do
					return;
				}


				if (belongsToCurrentFile || cacheMap.isTracked(uri))
				{
					// Status becomes CANCELLED whenever the reply is applied, but the count is
					// lowered only for a current-file or pending URI, as in DOWNLOADED.
					cacheMap.setStatus(uri, Status.CANCELLED);
					if (belongsToCurrentFile || isDownloading(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						hideForegroundNotification();
					}
				}
				return;
			}
			if ("com.torbelio.chebadjel.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.torbelio.chebadjel.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
				{
					// Nothing to do
					return;
				}

				if (belongsToCurrentFile || cacheMap.isTracked(uri))
				{

					// A non-empty ERROR_MESSAGE is sent in the FILE extra of an ERROR broadcast;
					// without one, broadcastError sends a generic ERROR with an empty FILE.
					cacheMap.setStatus(uri, Status.ERROR);
					final String error = intent.getStringExtra("com.torbelio.chebadjel.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.torbelio.chebadjel.extra.FILE", error);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					if (belongsToCurrentFile || isDownloading(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						hideForegroundNotification();
					}
				}
				return;
			}
		}
	}


	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Each outcome is handled only for the name in pendingSaveFilename. Each one clears it and
		 * then starts any queued load. Only SAVED stamps lastSaveMillis, so after CANCELLED or
		 * ERROR the changes stay unsaved.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.torbelio.chebadjel.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveFilename))
				{
					return;
				}
				// The save is stamped, with the time it started, only when the SAVED broadcast
				// matches the pending file name.
				// A late reply for an earlier file name is ignored, so it can neither clear the
				// dirty state nor clear pendingSaveFilename.
				lastSaveMillis = pendingSaveMillis;
				Intent saved = new Intent();
				saved.setAction("com.torbelio.chebadjel.AudioCache.broadcast.SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.torbelio.chebadjel.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(saved);
				pendingSaveFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					startLoader(queuedFilename);
					queuedFilename = "";
				}
				return;

			}

			if ("com.torbelio.chebadjel.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveFilename))
				{
					return;
				}
				broadcastCancelled(filename);
				pendingSaveFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					startLoader(queuedFilename);
					queuedFilename = "";
				}
				return;
			}

			if ("com.torbelio.chebadjel.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
				if (filename == null || !filename.equals(pendingSaveFilename))
				{
					return;
				}
				broadcastError();
				pendingSaveFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					startLoader(queuedFilename);
					queuedFilename = "";
				}
			}
		}
	}


	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles loader replies. A merging LOADED absorbs another file's map into the current
		 * one. A plain LOADED is applied only for currentFilename. CANCELLED, FILE_NOT_FOUND and
		 * ERROR are handled only for the pending load name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.torbelio.chebadjel.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
				// Merge: the map loaded under another name takes in the current entries and
				// becomes cacheMap under currentFilename. Its saved file in app-private storage is
				// deleted asynchronously with the result ignored, the name is marked not found,
				// and the name is dropped from the table. Example: current "a", loaded "b" leaves
				// b's merged map serving "a" and b's file deleted.
				if (intent.getBooleanExtra("com.torbelio.chebadjel.extra.MERGE_AND_DELETE", false))
				{

					// Take over the loaded map, then delete its saved file and
					// forget it.
					boolean switched = false;
					if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
					{
						AudioCacheMap otherMap = findMap(filename);
						if (otherMap != null)
						{
							otherMap.deleteListener = deleteListener;
							otherMap.statusListener = mapStatusListener;
							if (otherMap != cacheMap && cacheMap != null)
							{
								otherMap.mergeFrom(cacheMap);
							}
							cacheMap = otherMap;
							registerMap(currentFilename, cacheMap);

							String savedPath = AudioCacheService.this.getFileStreamPath(filename).getAbsolutePath();
							File savedFile = new File(savedPath);

							if (savedFile.exists())
							{
								new FileDeleteTask(new FileDeleteTask.Callback()
								{
									@Override
									public final void onResult(boolean success)
									{

									}
								}).execute(savedPath);
							}
							// Recorded whether or not the file existed.
							markNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0 && sharedMaps != null)
							{
								sharedMaps.remove(filename);
							}
							switched = true;
						}
					}
					if (switched)
					{
						// The merged map counts as changed, so the next save check writes it under
						// currentFilename.
						lastChangeMillis = System.currentTimeMillis();
						// LOADED names the absorbed file, not currentFilename.
						broadcastLoaded(filename);
					}
					return;
				}
				// A plain load result applies only to the current file; results for other names
				// are dropped.
				if (filename != null && filename.length() > 0 && filename.equals(currentFilename))
				{
					// switchTo adopts the map registered under this name, merging the current
					// entries into it; if none is registered, it installs a new empty map
					// registered under the name.
					switchTo(filename, true);
					// If a load was queued, we have to remove it now
					if (filename.equals(queuedFilename))
					{
						queuedFilename = "";
					}
					lastChangeMillis = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Cleared only after switchTo, so the load in flight stays marked until the
					// switch completes.
					pendingLoadFilename = "";
				}
				return;
			}

			if ("com.torbelio.chebadjel.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
				if (filename == null || !filename.equals(pendingLoadFilename))
				{
					return;
				}
				broadcastCancelled(filename);
				pendingLoadFilename = "";
				return;
			}

			if ("com.torbelio.chebadjel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
				// For a merge request, a missing file is only recorded in preferences; no pending
				// load state is involved.
				if (intent.getBooleanExtra("com.torbelio.chebadjel.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(pendingLoadFilename))
				{
					return;
				}
				broadcastError();
				pendingLoadFilename = "";
				return;
			}

			if ("com.torbelio.chebadjel.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.torbelio.chebadjel.extra.FILENAME");
				// A failed merge load is dropped without an error broadcast.
				if (intent.getBooleanExtra("com.torbelio.chebadjel.extra.MERGE_AND_DELETE", false))
				{
					return;
				}
				if (filename == null || !filename.equals(pendingLoadFilename))
				{
					return;
				}
				broadcastError();
				pendingLoadFilename = "";
			}
		}
	}


	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Handles replies from the updater, which records downloads in other cache files. SAVED
		 * fires autoplay when requested and always sends DOWNLOADED. All three outcomes lower the
		 * foreground count only when the key is still pending here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.torbelio.chebadjel.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.torbelio.chebadjel.extra.KEY");
				if (key == null || key.length() == 0)
				{
					return;
				}
				String path = intent.getStringExtra("com.torbelio.chebadjel.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra("com.torbelio.chebadjel.extra.AUTOPLAY", false);
				if (autoplay)
				{
					final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.chebadjel.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (final PendingIntent.CanceledException e)
						{
						}
					}
				}
				if (isDownloading(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					hideForegroundNotification();
					return;
				}

				broadcastDownloaded(key, path);
				return;
			}

			// A cancelled update sends no broadcast.
			if ("com.torbelio.chebadjel.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.torbelio.chebadjel.extra.KEY");
				if (key == null || key.length() == 0)
				{
					return;
				}
				if (isDownloading(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					hideForegroundNotification();
					return;
				}
			}
			if ("com.torbelio.chebadjel.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.torbelio.chebadjel.extra.KEY");
				if (key == null || key.length() == 0)
				{
					return;
				}
				if (isDownloading(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					hideForegroundNotification();
				}
			}
		}
	}


	/**
	 * All outgoing AudioCache broadcasts below carry CATEGORY_DEFAULT and go only to receivers
	 * inside this process.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbelio.chebadjel.extra.FROM_URI", fromUri);
		intent.putExtra("com.torbelio.chebadjel.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbelio.chebadjel.extra.FROM_URI", fromUri);
		intent.putExtra("com.torbelio.chebadjel.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbelio.chebadjel.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbelio.chebadjel.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbelio.chebadjel.extra.FROM_URI", fromUri);
		intent.putExtra("com.torbelio.chebadjel.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no message or key applies.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbelio.chebadjel.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this carries the item key in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorFor(String filename, String errMsg)
	{
		Intent intent = new Intent();
		intent.setAction("com.torbelio.chebadjel.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torbelio.chebadjel.extra.ERROR_MESSAGE", errMsg);
		intent.putExtra("com.torbelio.chebadjel.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the boolean "notfound_" plus the name, e.g. "notfound_b", as true in the private
	 * preferences file "AudioCacheService". apply writes to disk asynchronously. Empty or null
	 * names are ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
		{
			return;
		}
		final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if ( preferences == null) return;
		final SharedPreferences.Editor editor = preferences.edit();
		if ( editor == null) return;

		String key = "notfound_" + filename;

		editor.putBoolean(key, true);
		editor.apply();
	}
}

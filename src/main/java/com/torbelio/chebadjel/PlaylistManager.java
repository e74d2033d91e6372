/*
 * Loads, expands and saves a playlist as a background intent service, handling one request at a
 * time on its worker thread and reporting each outcome through local broadcasts. onHandleIntent
 * picks the job by intent action; each step records a status both in a volatile field and in
 * private shared preferences, which getStatus and its helpers read from any context. The last
 * loaded or expanded playlist lives in a static field that the expand and save actions take as
 * input. Cancel intents are intercepted in onStartCommand so they reach the loader and expander
 * while a job is still running.
 */
package com.torbelio.chebadjel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Every action string and the preferences file name derive from this one prefix, so changing
	 * it changes every request action and leaves any status stored under the old name unread.
	 */
	private static final String ACTION_PREFIX = "com.torbelio.chebadjel.Audioplayer_1589820228_58eaa65e4a.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String PREFS_NAME = ACTION_PREFIX;

	private static final String EXTRA_FILENAME = "com.torbelio.chebadjel.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.torbelio.chebadjel.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torbelio.chebadjel.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbelio.chebadjel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbelio.chebadjel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbelio.chebadjel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbelio.chebadjel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.torbelio.chebadjel.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.torbelio.chebadjel.PlaylistManager.extra.PLAYLIST_ID";

    public static final String getActionPrefix() { return ACTION_PREFIX + "."; }

	/**
	 * Written by a cancel intent on the main thread and read on the worker thread, hence volatile;
	 * it is never reset, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

	private static final String TAG_STATUS = "STATUS";

    /**
     * Static so the playlist outlives the service; replaced by broadcastLoaded and
     * broadcastExpanded and read by the expand and save actions.
     */
    private static Playlist sharedPlaylist;

	/**
	 * Local broadcast manager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private static final String BROADCAST_PREFIX = "com.torbelio.chebadjel.Audioplayer_1589820228_58eaa65e4a.PlaylistManager.broadcast";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	static void setSharedPlaylist(Playlist playlist) {sharedPlaylist = playlist;}
	static Playlist getSharedPlaylist() {return sharedPlaylist;}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is cancelled only while loading or saving and only if this service is not
		// saving, so a save in progress is left to finish; an expander is cancelled only when
		// started or expanding.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.state == Playlist.PlaylistLoader.State.LOADING
                    || playlistLoader.state == Playlist.PlaylistLoader.State.SAVING)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.State.STARTED
                    || playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the main thread, so the flag and the cancelled loader or expander
            // are seen by a job already running rather than after it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
		// Cancel intents are passed on as well, so they are queued and later reach the empty
		// cancel branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Falls back to one day when the intent carries no max age; a value
                // of 0 or less disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING without reading storage.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation outranks the result, even a loaded playlist; otherwise a
                    // null playlist is broadcast as not loaded with the status loadPlaylist set,
                    // such as NOT_FOUND or STALE.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastLoaded(loadedPlaylist, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// The static playlist is read once so the whole expansion works from the same
				// base; with none, ERROR_EXPANDING goes out with no filename or id.
				Playlist basePlaylist = sharedPlaylist;
				String basePlaylistId;
				if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding, so a cancel
                            // arriving during expand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            String[] files = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] trackTypes = resources.getStringArray(trackTypesRes);

                            // Carry over the base playlist's properties
                            playlistExpander.title = basePlaylist.title;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.subtitle = basePlaylist.subtitle;
                            playlistExpander.image = basePlaylist.image;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, and only afterwards does the
                        // broadcast replace the shared playlist with the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // Saving follows the broadcast, so listeners already hold the expanded
                        // playlist; status then moves through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Accepts a loaded playlist only if loading was neither cancelled nor failed and its age fits
     * the limit, age being the clock before loading minus the loader's timestamp. With a one-day
     * limit, a timestamp 30 hours old gives STALE and null; a future timestamp gives a negative
     * age and is rejected too. A missing file maps to NOT_FOUND, other I/O errors to
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Read before loading, so time spent in load does not count toward the age.
            long timestamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load that has not failed sets no status here, leaving LOADING for
            // onHandleIntent to replace with CANCELLED_LOADING.
            boolean loadedPlaylistIsValid = (!playlistLoader.isCancelled()
                    && playlistLoader.state != Playlist.PlaylistLoader.State.FAILED);
            if (loadedPlaylistIsValid) {
                final long loadedPlaylistAge = timestamp - playlistLoader.timestamp;

                // A max age of 0 or less accepts a saved playlist of any age.
                if (maxAgeMillisecs <= 0
                        || (loadedPlaylistAge >= 0 && loadedPlaylistAge <= maxAgeMillisecs)) {
                    loadedPlaylist = new Playlist(playlistLoader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            else if (playlistLoader.state == Playlist.PlaylistLoader.State.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Reports SAVED with a broadcast, or ERROR_SAVING with an error broadcast when the playlist is
     * null, the filename is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean filenameIsSet = (filename != null && !"".equals(filename));
        boolean success = (playlist != null && filenameIsSet);
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writing to preferences as well as the field lets other components read the status statically
     * without a reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(TAG_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name absent from PlaylistStatus
	 * would make valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(TAG_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    /**
     * isLoading treats expanding as loading, while isBusy treats saving and expanding as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = getStatus(contextWrapper);
        return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = getStatus(contextWrapper);
        return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 is set explicitly, so loads from this intent accept a playlist of any age
     * instead of falling back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Always carries the current status name; filename and playlist id are added only when known,
	 * so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

    /**
     * The shared playlist is set before sending, so a receiver calling getSharedPlaylist sees this
     * playlist; only its id and the filename travel in the intent.
     */
    void broadcastLoaded(Playlist playlist, String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setSharedPlaylist(playlist);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the status loadPlaylist left, letting receivers tell a missing file from a stale or
     * failed one.
     */
    void broadcastNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * As in broadcastLoaded, the shared playlist is replaced before sending and only its id goes
     * in the intent.
     */
    void broadcastExpanded(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        setSharedPlaylist(playlist);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
    }

}

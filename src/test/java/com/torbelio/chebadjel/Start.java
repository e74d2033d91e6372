/*
 * Runs the app from start to end inside Robolectric. It starts the audio cache service, switches
 * it to the cache file, downloads each URL and saves the cache, then expands, saves and loads a
 * playlist, and shows the grid and binds the preference. Host records every action that actions()
 * lists, and runUntil prints each new broadcast once until one of the awaited actions arrives.
 * Each step waits for its outcome before the next starts.
 */
package com.torbelio.chebadjel;

import android.content.Intent;

import com.torbelio.chebadjel.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start, from the README: Android's part, done in Robolectric. It starts the audio cache
 * service, downloads the URLs given in -Durls (comma separated) into the cache file -Dcache, starts
 * the playlist manager, shows the grid and binds the preference (-Dscreen, Robolectric's
 * qualifiers, sets the screen), and prints every local broadcast and what the controls show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String EXTRA = "com.torbelio.chebadjel.extra.";
	private static final String PACKAGE = "com.torbelio.chebadjel.";
	/**
	 * Replacing ".ERROR" with "." turns the manager's error action into the prefix of all its
	 * broadcasts.
	 */
	private static final String MANAGER = PlaylistManager.BROADCAST_ERROR.replace(".ERROR", ".");
	/**
	 * Holds the index of the next broadcast to print and is kept across runUntil calls, so no
	 * broadcast is printed twice.
	 */
	private int printed;

	private static String[] actions() {
		List<String> actions = new ArrayList<>();
		// In each row the first entry is the prefix and the others are suffixes; for example, the
		// FileDownloader row gives five actions.
		String[][] broadcasts = {
				{PACKAGE + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "CANCELLED", "DELETED", "ERROR"},
				{PACKAGE + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
				{PACKAGE + "AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
				{PACKAGE + "AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
				{PACKAGE + "AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
				{MANAGER, "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}};
		for (String[] names : broadcasts)
			for (int i = 1; i < names.length; i++)
				actions.add(names[0] + names[i]);
		return actions.toArray(new String[0]);
	}

	private void runUntil(Host host, String... actions) {
		host.runUntil(() -> {
			while (printed < host.broadcasts.size()) {
				// The index moves past a broadcast before the match check, so broadcasts that
				// follow a match stay unprinted until the next call.
				Intent broadcast = host.broadcasts.get(printed++);
				System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
				for (String action : actions)
					if (action.equals(broadcast.getAction()))
						return true;
			}
			return false;
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() {
		// The empty default means the qualifiers change only when a screen property is given.
		if (!System.getProperty("screen", "").isEmpty())
			RuntimeEnvironment.setQualifiers(System.getProperty("screen"));
		String cache = System.getProperty("cache", "start.cache");
		Host host = new Host(actions());

		AudioCacheService service = host.start(AudioCacheService.class, new Intent(PACKAGE + "AudioCache.action.START"));
		AudioCacheService cacheManager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(Host.context(), AudioCacheService.class))).getService();
		cacheManager.switchTo(cache, false);
		// ERROR also ends the wait, as it does when the cache file does not exist yet.
		runUntil(host, PACKAGE + "AudioCache.broadcast.LOADED", PACKAGE + "AudioCache.broadcast.ERROR");
		// Splitting an empty property gives one empty entry, and the empty-entry check skips it as
		// well as any empty entry between commas.
		for (String url : System.getProperty("urls", "").split(",")) {
			if (url.isEmpty())
				continue;
			host.start(AudioCacheService.class, new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
			runUntil(host, PACKAGE + "AudioCache.broadcast.DOWNLOADED", PACKAGE + "AudioCache.broadcast.ALREADY_IN_CACHE",
					PACKAGE + "AudioCache.broadcast.ERROR");
			CacheItem item = cacheManager.getItem(url);
			// The cache path is printed only for flagged items.
			System.out.println(url + ": " + item.status + (item.flagged ? ", cached at " + cacheManager.getPath(url) : ""));
		}
		// With no FILENAME extra, the cache is saved to the file that the service was switched to.
		host.start(AudioCacheService.class, new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE"));
		runUntil(host, PACKAGE + "AudioCache.broadcast.SAVED", PACKAGE + "AudioCache.broadcast.ERROR");

		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander("start", "Start");
		base.title = "Start";
		// The base playlist has only an id, a name and a title; expanding adds the tracks from the
		// resource arrays.
		PlaylistManager.setSharedPlaylist(base.build());
		host.start(PlaylistManager.class, PlaylistManagerTest.expandIntent(Host.context())
				.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "start-playlist.json")
				.putExtra(PlaylistManagerTest.EXTRA + "SAVE_AFTER_EXPANDING", true));
		runUntil(host, MANAGER + "PLAYLIST_SAVED", MANAGER + "ERROR");
		host.start(PlaylistManager.class,
				PlaylistManager.createLoadIntent(Host.context(), "start-playlist.json"));
		runUntil(host, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "ERROR");
		// The tracks printed are those of the playlist that the load just set.
		for (Playlist.Track track : PlaylistManager.getSharedPlaylist().tracks)
			System.out.println("track: " + track.file + ", " + track.title + ", " + track.description + ", " + track.trackType);

		System.out.println("span count: " + Host.spanCountOnScreen());
		System.out.println("preference title on one line: " + Host.boundPreferenceTitle().isSingleLine());
		host.destroy();
	}
}

/*
 * Checks that the audio cache service writes its items to a file and that a service or loader can
 * read them back. Each test starts the service through Host with a START intent, drives it with
 * further intents or direct calls, and waits on the SAVED, LOADED or ERROR broadcasts that Host
 * records. setUp and tearDown pair each Host with its destroy, so no service outlives its test.
 */
package com.torbelio.chebadjel;

import static com.torbelio.chebadjel.AudioCacheServiceTest.ACTION;
import static com.torbelio.chebadjel.AudioCacheServiceTest.BROADCAST;
import static com.torbelio.chebadjel.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.torbelio.chebadjel.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
	/**
	 * Host records only these actions, so waiting on any other action would run until Host's
	 * 20-second deadline fails the test.
	 */
	private static final String[] BROADCASTS = {BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR"};
	private static final String URI = "http://localhost/kept.mp3";

	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() {
		host = new Host(BROADCASTS);
		service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
	}

	@After
	public void tearDown() {
		host.destroy();
	}

	@Test
	public void saveCacheWritesTheFileOnlyIfChangedWhenAsked() {
		service.setFlagged(URI, true);
		service.setStatus(URI, Status.DOWNLOADED);
		// Host keeps one instance per service class, so this intent reaches the same service that
		// setUp started and the calls above changed.
		host.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
		host.awaitBroadcast(BROADCAST + "SAVED");

		File file = Host.context().getFileStreamPath("saved.cache");
		assertEquals("saved.cache", host.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		// delete() returning true is what proves that the save created the file.
		assertTrue(file.delete());

		// Nothing changed since the first save, so the assertion below expects no service to be
		// pending start for this request.
		host.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	@Test
	public void newServiceSwitchedToTheFileGetsItsItemsBack() {
		service.switchTo("kept.cache", false);
		// kept.cache does not exist yet, so switching to it ends in ERROR rather than LOADED.
		host.awaitBroadcast(BROADCAST + "ERROR");
		service.setFlagged(URI, true);
		service.setStatus(URI, Status.DOWNLOADED);
		String path = service.getPath(URI);
		// No FILENAME extra is given, yet the new service loads the items from kept.cache below,
		// so this save writes the file the service was switched to.
		host.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.awaitBroadcast(BROADCAST + "SAVED");
		// The first host and service are destroyed and null is registered under kept.cache, so the
		// checks below run against a service that did not make the items.
		host.destroy();
		AudioCacheService.registerMap("kept.cache", null);

		host = new Host(BROADCASTS);
		AudioCacheService next = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
		next.switchTo("kept.cache", false);
		host.awaitBroadcast(BROADCAST + "LOADED");

		assertTrue(next.isCached(URI));
		assertEquals(Status.DOWNLOADED, next.getItem(URI).status);
		assertEquals(path, next.getPath(URI));

		// Host.last finds any recorded intent with the action, so without this clear the earlier
		// LOADED would end the next wait at once.
		host.broadcasts.clear();
		host.start(AudioCacheService.class, new Intent(ACTION + "LOAD_CACHE"));
		host.awaitBroadcast(BROADCAST + "LOADED");
		// Loading a file that was never written ends in ERROR.
		host.start(AudioCacheService.class, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.cache"));
		host.awaitBroadcast(BROADCAST + "ERROR");
	}

	@Test
	public void loaderReplyWithMergeAndDeleteHandsItsMapOver() throws IOException {
		// The map is written straight to a file without the service, so the items can only reach
		// the service through the loader.
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		other.setFlagged(URI, true);
		other.write(Host.context(), "other.cache");
		File file = Host.context().getFileStreamPath("other.cache");

		host.start(AudioCacheLoader.class, new Intent(Host.context(), AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		// The wait is on the file being deleted, not on a broadcast; runUntil also starts any
		// service that the loader starts meanwhile.
		host.runUntil(() -> !file.exists());

		assertEquals("other.cache", host.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		// The service from setUp now has the URI, so the loaded map was merged into it.
		assertTrue(service.isCached(URI));
		assertNull(AudioCacheService.findMap("other.cache"));
		assertTrue(Host.context().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_other.cache", false));
	}
}

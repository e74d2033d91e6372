/*
 * Robolectric tests of AudioCacheService and AudioCacheMap. They use a Host helper that starts
 * services, records the STATUS_CHANGE and DELETED broadcasts, and runs until a condition holds.
 * Each test gets a freshly started service from setUp, and tearDown destroys it.
 */
package com.torbelio.chebadjel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torbelio.chebadjel.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String ACTION = "com.torbelio.chebadjel.AudioCache.action.";
	static final String BROADCAST = "com.torbelio.chebadjel.AudioCache.broadcast.";
	static final String EXTRA = "com.torbelio.chebadjel.extra.";

	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() {
		host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED");
		service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
	}

	@After
	public void tearDown() {
		host.destroy();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientUsesTheCacheAndEveryStatusIsBroadcast() {
		// onBind returns a ServiceBinder whose getService gives the service itself, used here only
		// through CacheManager.
		CacheManager cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(Host.context(), AudioCacheService.class))).getService();
		String uri = "http://localhost/bound.mp3";
		assertFalse(cache.isTracked(uri));
		// An untracked key yields a default item, whose status is READY.
		assertEquals(Status.READY, cache.getItem(uri).status);

		cache.setProgressAndStatus(uri, 40, Status.DOWNLOADING);
		cache.setProgress(uri, 50);
		cache.setFlagged(uri, true);
		String path = cache.getPath(uri);
		// The path must lie inside the cache directory and be the same on each call, since the
		// item stores it once tracked.
		assertTrue(path.startsWith(cache.getCacheDirectory() + "/"));
		assertEquals(path, cache.getPath(uri));
		assertTrue(cache.isTracked(uri));
		assertTrue(cache.isCached(uri));
		assertEquals(50, cache.getItem(uri).progress);
		// No temp path was ever set, so the item's default empty string comes back.
		assertEquals("", cache.getTempPath(uri));
		cache.setStatus(uri, Status.DOWNLOADED);

		// Only setProgressAndStatus and setStatus report a status, so exactly two broadcasts are
		// expected; setProgress and setFlagged send none.
		host.runUntil(() -> host.broadcasts.size() == 2);
		assertEquals(Status.DOWNLOADING.name(), host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(Status.DOWNLOADED.name(), host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(uri, host.broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException {
		String uri = "http://localhost/delete.mp3";
		// The URI is flagged, DOWNLOADED and given a real empty file, so DELETE has something to
		// remove.
		File file = cachedFile(uri);

		host.start(AudioCacheService.class, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
		// Deletion finishes asynchronously, so the checks wait for the DELETED broadcast.
		host.awaitBroadcast(BROADCAST + "DELETED");

		assertFalse(file.exists());
		assertEquals(file.getPath(), host.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isCached(uri));
		assertEquals(Status.READY, service.getItem(uri).status);
	}

	@Test
	public void deleteOfAGoneFileOnlyResetsTheItemAndOfAnUncachedOneDoesNothing() throws IOException {
		String gone = "http://localhost/gone.mp3";
		cachedFile(gone).delete();
		String uncached = "http://localhost/uncached.mp3";

		host.start(AudioCacheService.class, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", gone));
		host.start(AudioCacheService.class, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uncached));
		// A STATUS_CHANGE shows the gone item's reset has happened. No DELETED is expected, as no
		// file was removed.
		host.runUntil(() -> host.last(BROADCAST + "STATUS_CHANGE") != null);

		assertFalse(service.isCached(gone));
		assertEquals(Status.READY, service.getItem(gone).status);
		assertFalse(service.isTracked(uncached));
		assertNull(host.last(BROADCAST + "DELETED"));
	}

	@Test
	public void mapOverCapacityDeletesTheLeastRecentlyUsedFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that records each eviction as "key success".
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		map.setFlagged("a", true);
		map.setFlagged("b", true);
		File a = create(map.getPath("a"));
		File b = create(map.getPath("b"));
		// The map is access-ordered, so getItem counts as use. It moves a to the newest end,
		// leaving b as the eldest.
		map.getItem("a");

		// A third key makes the size 3, which exceeds 2, so b is evicted. Its file is deleted by a
		// FileDeleteTask whose result arrives on the main thread.
		map.setFlagged("c", true);
		host.runUntil(() -> !deleted.isEmpty());

		assertEquals("b true", deleted.get(0));
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertFalse(map.isTracked("b"));
		assertTrue(map.isCached("a"));
	}

	private File cachedFile(String uri) throws IOException {
		service.setFlagged(uri, true);
		service.setStatus(uri, Status.DOWNLOADED);
		// For a tracked key, getPath returns the stored path, the same file that DELETE later
		// removes.
		return create(service.getPath(uri));
	}

	static File create(String path) throws IOException {
		File file = new File(path);
		// Parent directories are made first, as the cache directory may not exist yet.
		// createNewFile must succeed, so the file must not exist beforehand.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}
}

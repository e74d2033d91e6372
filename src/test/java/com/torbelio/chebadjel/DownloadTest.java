/*
 * Runs downloads through the audio cache service against an HttpServer that each test starts on
 * loopback at a free port, with hits counting the requests it answers. Each test starts a Host
 * that records DOWNLOADED, ALREADY_IN_CACHE and ERROR, drives the service by intent or by calling
 * download, and waits on those broadcasts. tearDown destroys the services before stopping the
 * server.
 */
package com.torbelio.chebadjel;

import static com.torbelio.chebadjel.AudioCacheServiceTest.ACTION;
import static com.torbelio.chebadjel.AudioCacheServiceTest.BROADCAST;
import static com.torbelio.chebadjel.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.torbelio.chebadjel.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads from a server of the test's own on loopback: /*.mp3 answers audio, /*.html answers
 * a page, anything else 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Every response body is these bytes, the 404 included, so only the status and Content-Type
	 * tell the answers apart.
	 */
	private static final byte[] AUDIO = "not really audio, but bytes all the same".getBytes();

	private HttpServer server;
	/**
	 * The handler runs on the server's thread while the test reads the count on its own, hence the
	 * atomic counter.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// For example, /page.html gets 200 with text/html, /missing.ogg gets 404 with
			// text/html, and only /intent.mp3 and the like get 200 with audio/mpeg.
			int code = path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404;
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(code, AUDIO.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(AUDIO);
			}
		});
		server.start();
		host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
		service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
	}

	@After
	public void tearDown() {
		host.destroy();
		server.stop(0);
	}

	private String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadIntentCachesTheFileAndSendsTheAutoplayIntent() throws IOException {
		String uri = url("/intent.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(Host.context(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// Right after the DOWNLOAD command the service is still in the foreground; the last
		// assertion shows it leaves the foreground once the download is done.
		assertFalse(shadowOf(service).isForegroundStopped());

		host.awaitBroadcast(BROADCAST + "DOWNLOADED");

		String path = host.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertEquals(service.getPath(uri), path);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(Status.DOWNLOADED, service.getItem(uri).status);
		// The autoplay PendingIntent was sent, so the first broadcast the application saw carries
		// its action.
		assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void sameUriAgainIsAlreadyInCache() {
		String uri = url("/twice.mp3");
		assertTrue(service.download(uri));
		host.awaitBroadcast(BROADCAST + "DOWNLOADED");

		assertTrue(service.download(uri));
		host.awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE");

		assertEquals(service.getPath(uri), host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// A single request shows that the second download was answered from the cache without
		// going to the server.
		assertEquals(1, hits.get());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void pageOrMissingFileEndsInError() {
		// One answer is a page with status 200 and the other is a 404; both must end in ERROR and
		// leave neither the file nor its .tmp behind.
		for (String uri : new String[] {url("/page.html"), url("/missing.ogg")}) {
			// Clearing keeps the first pass's ERROR from ending the second pass's wait.
			host.broadcasts.clear();
			service.download(uri);
			host.awaitBroadcast(BROADCAST + "ERROR");

			assertEquals(Status.ERROR, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getPath(uri)).exists());
			assertFalse(new File(service.getPath(uri) + ".tmp").exists());
		}
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
		String uri = url("/other.mp3");
		service.switchTo("first.cache", false);
		service.download(uri);
		// The service switches away before the download finishes, so the result must go to
		// first.cache and not to the file that is current when it lands.
		service.switchTo("second.cache", false);

		host.awaitBroadcast(BROADCAST + "DOWNLOADED");

		assertFalse(service.isTracked(uri));
		AudioCacheMap first = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		// A fresh map read from disk shows that the item was saved to first.cache.
		first.read(Host.context(), "first.cache");
		assertTrue(first.isCached(uri));
		assertEquals(Status.DOWNLOADED, first.getItem(uri).status);
		assertTrue(new File(first.getPath(uri)).exists());
	}
}

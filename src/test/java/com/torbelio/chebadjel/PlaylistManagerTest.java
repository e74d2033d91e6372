/*
 * Drives PlaylistManager through Host with EXPAND, SAVE, load and CANCEL intents. Each test waits
 * on the manager's broadcasts, then reads the shared playlist and the status that the manager
 * keeps in shared preferences. setUp sets a shared playlist with its fields but no tracks;
 * expanding adds tracks from the four string arrays whose resource ids the intent carries. handle
 * clears the recorded broadcasts before each intent, so a wait ends only on a reply to that
 * intent.
 */
package com.torbelio.chebadjel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Start reuses ACTION, EXTRA and expandIntent to drive the manager the same way.
	 */
	static final String ACTION = PlaylistManager.getActionPrefix() + "action.";
	static final String EXTRA = "com.torbelio.chebadjel.PlaylistManager.extra.";
	private static final String LOADED = PlaylistManager.BROADCAST_PLAYLIST_LOADED;
	private static final String SAVED = PlaylistManager.BROADCAST_PLAYLIST_SAVED;
	private static final String EXPANDED = PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
	private static final String NOT_LOADED = PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String ERROR = PlaylistManager.BROADCAST_ERROR;

	private Host host;
	private Playlist base;

	@Before
	public void setUp() {
		host = new Host(LOADED, SAVED, EXPANDED, NOT_LOADED, ERROR);
		// The first argument is the id that the manager sends back as PLAYLIST_ID, as the expand
		// and load tests check.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("morning-id", "morning");
		expander.title = "Morning";
		expander.description = "Tracks for the morning";
		expander.subtitle = "Two tracks";
		expander.image = "morning.png";
		base = expander.build();
		PlaylistManager.setSharedPlaylist(base);
	}

	@After
	public void tearDown() {
		host.destroy();
	}

	/**
	 * The intent names its component, and callers add FILENAME and SAVE_AFTER_EXPANDING when the
	 * result should be saved.
	 */
	static Intent expandIntent(Context context) {
		return new Intent(ACTION + "EXPAND", null, context, PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private void handle(Intent intent, String broadcast) {
		host.broadcasts.clear();
		host.start(PlaylistManager.class, intent);
		host.awaitBroadcast(broadcast);
	}

	private void save(String filename) {
		handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", filename), SAVED);
	}

	private static PlaylistStatus status() {
		// getStatus takes a ContextWrapper, and the Robolectric application is an Application,
		// which extends ContextWrapper.
		return PlaylistManager.getStatus((ContextWrapper) Host.context());
	}

	@Test
	public void expandGivesTheSharedPlaylistTheTracksAndSavesIt() {
		handle(expandIntent(Host.context()).putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), SAVED);

		// EXPANDED is recorded before the awaited SAVED, so expanding broadcasts first and saving
		// follows.
		assertEquals(EXPANDED, host.broadcasts.get(0).getAction());
		assertEquals("morning-id", host.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = PlaylistManager.getSharedPlaylist();
		assertEquals("Morning", expanded.title);
		assertEquals("Tracks for the morning", expanded.description);
		assertEquals("Two tracks", expanded.subtitle);
		assertEquals("morning.png", expanded.image);
		Resources resources = Host.context().getResources();
		// Two tracks, and track 1 takes entry 1 of each of the four resource arrays.
		assertEquals(2, expanded.tracks.size());
		assertEquals(resources.getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).file);
		assertEquals(resources.getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
		assertEquals(resources.getStringArray(R.array.playlist_descriptions)[1], expanded.tracks.get(1).description);
		assertEquals(resources.getStringArray(R.array.playlist_track_types)[1], expanded.tracks.get(1).trackType);
		assertTrue(Host.context().getFileStreamPath("expanded.json").exists());
		assertEquals(PlaylistStatus.SAVED, status());

		PlaylistManager.setSharedPlaylist(null);
		// With no shared playlist there is nothing to expand, so the manager answers ERROR with
		// ERROR_EXPANDING.
		handle(expandIntent(Host.context()), ERROR);
		assertEquals("ERROR_EXPANDING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWithoutFilenameOrPlaylistFails() {
		save("saved.json");
		assertTrue(Host.context().getFileStreamPath("saved.json").exists());

		// SAVE without FILENAME fails even though a playlist is shared.
		handle(new Intent(ACTION + "SAVE"), ERROR);
		assertEquals("ERROR_SAVING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
		PlaylistManager.setSharedPlaylist(null);
		// With a filename but no playlist, the save fails too, and no file is created.
		handle(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "none.json"), ERROR);
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertFalse(Host.context().getFileStreamPath("none.json").exists());
	}

	@Test
	public void loadGivesBackTheSavedPlaylistUnlessMissingBrokenOrStale() throws InterruptedException, IOException {
		handle(expandIntent(Host.context()).putExtra(EXTRA + "FILENAME", "loaded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), SAVED);
		Playlist saved = PlaylistManager.getSharedPlaylist();
		// Clearing the shared playlist means that a LOADED reply can only be seen through the
		// playlist the load sets.
		PlaylistManager.setSharedPlaylist(null);

		handle(PlaylistManager.createLoadIntent(Host.context(), "loaded.json"), LOADED);
		Playlist loaded = PlaylistManager.getSharedPlaylist();
		assertEquals("morning-id", host.last(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The playlists are compared field by field and track by track, as arrays of strings.
		assertArrayEquals(fields(saved), fields(loaded));
		assertArrayEquals(tracks(saved.tracks), tracks(loaded.tracks));
		assertEquals(PlaylistStatus.FRESH, status());
		// The load also hands the loaded playlist to AudioService.
		assertEquals(loaded, AudioService.playlist);

		// A missing file gives NOT_LOADED with NOT_FOUND, while a file that does not parse gives
		// NOT_LOADED with ERROR_LOADING.
		handle(PlaylistManager.createLoadIntent(Host.context(), "absent.json"), NOT_LOADED);
		assertEquals("NOT_FOUND", host.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		try (FileOutputStream out = Host.context().openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		handle(PlaylistManager.createLoadIntent(Host.context(), "broken.json"), NOT_LOADED);
		assertEquals("ERROR_LOADING", host.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		// loaded.json was written before these steps, so it is younger than 60000 ms but, after
		// the 20 ms sleep, older than 10 ms, which makes the second load STALE.
		handle(PlaylistManager.createLoadIntent(Host.context(), "loaded.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), LOADED);
		Thread.sleep(20);
		handle(PlaylistManager.createLoadIntent(Host.context(), "loaded.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), NOT_LOADED);
		assertEquals("STALE", host.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
	}

	private static String[] fields(Playlist playlist) {
		return new String[] {playlist.id, playlist.name, playlist.title, playlist.description, playlist.subtitle, playlist.image};
	}

	private static String[] tracks(List<Playlist.Track> tracks) {
		// Each track takes four slots in file, title, description, type order; for example, two
		// tracks give 8 entries, with track 1 at 4 to 7.
		String[] fields = new String[tracks.size() * 4];
		for (int i = 0; i < tracks.size(); i++) {
			Playlist.Track track = tracks.get(i);
			System.arraycopy(new String[] {track.file, track.title, track.description, track.trackType}, 0, fields, i * 4, 4);
		}
		return fields;
	}

	@Test
	public void cancelledLoadOrExpandIsNotBroadcast() {
		save("cancelled.json");
		// CANCEL is sent without a wait, and both the load and the expand that follow end as
		// cancelled, with no LOADED or EXPANDED and the base playlist left in place.
		host.start(PlaylistManager.class, new Intent(ACTION + "CANCEL"));

		handle(PlaylistManager.createLoadIntent(Host.context(), "cancelled.json"), ERROR);
		assertEquals("CANCELLED_LOADING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
		assertNull(host.last(LOADED));

		handle(expandIntent(Host.context()), ERROR);
		assertEquals("CANCELLED_EXPANDING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
		assertNull(host.last(EXPANDED));
		assertEquals(base, PlaylistManager.getSharedPlaylist());
	}

	@Test
	public void storedStatusAnswersLoadingBusyAndExpanding() {
		ContextWrapper context = (ContextWrapper) Host.context();
		// Before any status is stored, the manager reports UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(context));
		// Each line is a status name followed by the expected isLoading, isBusy and isExpanding;
		// for example, SAVING is busy but neither loading nor expanding.
		String[] expected = {"LOADING true false false", "EXPANDING true true true", "SAVING false true false", "FRESH false false false"};
		for (String line : expected) {
			String name = line.split(" ")[0];
			// The preferences file is named by ACTION with ".action." taken out, and commit()
			// writes the status before the checks read it.
			context.getSharedPreferences(ACTION.replace(".action.", ""), Context.MODE_PRIVATE).edit().putString("STATUS", name).commit();
			assertEquals(line, name + " " + PlaylistManager.isLoading(context)
					+ " " + PlaylistManager.isBusy(context)
					+ " " + PlaylistManager.isExpanding(context));
		}
	}
}

/*
 * Exercises PlaylistManager end to end under Robolectric. Each test starts the service with an
 * action intent, waits through Broadcasts.await for the reply, and checks its extras and the
 * static current playlist. Action and broadcast names are the prefix from getActionPrefix plus
 * "action." or "broadcast.", and extras use a fixed prefix. Setup clears the static playlist
 * before each test, and tests move playlists between save, load and expand only through it. Files
 * go to the application's private storage, written either by PlaylistLoader.save or as raw bytes,
 * so load tests control their contents and age.
 */
package com.sylario.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Drives the PlaylistManager as Android does: intents to the IntentService, whose worker thread
 * answers with local broadcasts delivered on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX =
			PlaylistManager.getActionPrefix();
	/**
	 * Extra keys are this literal plus a name such as "FILENAME" or "STATUS"; it is not derived
	 * from PREFIX, so it must match the service's extra names on its own.
	 */
	private static final String EXTRA = "com.sylario.dancemonkey.PlaylistManager.extra.";
	/**
	 * Broadcasts is built from exactly these names, so a new reply that a test awaits must be
	 * added here.
	 */
	private static final String[] BROADCASTS = {"ERROR", "PLAYLIST_LOADED",
			"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

	private Application context;
	private Broadcasts broadcasts;

	@Before
	public void listen() {
		context = RuntimeEnvironment.getApplication();
		// The loaded playlist is static, so it would carry over from other tests
		PlaylistManager.setCurrentPlaylist(null);
		// Builds full action names, e.g. "PLAYLIST_SAVED" becomes PREFIX +
		// "broadcast.PLAYLIST_SAVED".
		String[] actions = new String[BROADCASTS.length];
		for(int i = 0; i < actions.length; i++) {
			actions[i] = PREFIX + "broadcast." + BROADCASTS[i];
		}
		// Built in setup, before the test starts any service.
		broadcasts = new Broadcasts(actions);
	}

	@Test
	public void savedPlaylistLoadsBack() {
		PlaylistManager.setCurrentPlaylist(
				playlist("p-saved"));
		// Save writes the static current playlist under the FILENAME extra, and its reply carries
		// that filename back.
		start(action("SAVE", "saved.json"));
		assertEquals("saved.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Cleared so the assertions below can only see what the load read from the file.
		PlaylistManager.setCurrentPlaylist(null);
		start(PlaylistManager.createLoadIntent(
				context, "saved.json"));
		assertEquals("p-saved", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = PlaylistManager
				.getCurrentPlaylist();
		assertEquals("Saved list", loaded.name);
		// Both values come from the playlist helper, showing that repeat mode and position survive
		// the save and load round trip.
		assertEquals(2, loaded.repeatMode);
		assertEquals(4500L, loaded.trackPosition);
		assertEquals(2, loaded.tracks.size());
		Playlist.Track track = loaded.tracks.get(1);
		assertEquals("two.mp3", track.file);
		assertEquals("Two", track.title);
		assertEquals("The second", track.description);
		assertEquals("audio/mpeg", track.type);
	}

	@Test
	public void missingFileIsNotFound() {
		start(PlaylistManager.createLoadIntent(
				context, "missing.json"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void fileOlderThanMaxAgeIsStale() throws Exception {
		// Saved directly, not through the service, so only the load path is under test.
		new Playlist.PlaylistLoader(playlist("p-old")).save(context, "old.json");
		// The file is then at least 20 ms old, so with a 1 ms max age (20 > 1) the load must
		// report STALE.
		Thread.sleep(20);
		Intent load = action("LOAD", "old.json");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		start(load);
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A stale file installs no playlist.
		assertNull(PlaylistManager
				.getCurrentPlaylist());
	}

	@Test
	public void emptyFileNameIsAnError() {
		start(PlaylistManager.createLoadIntent(
				context, ""));
		// An empty name comes back as an ERROR broadcast with ERROR_LOADING, not as
		// PLAYLIST_NOT_LOADED like a missing file.
		assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsFromStringArraysThenSaves() {
		PlaylistManager.setCurrentPlaylist(
				playlist("p-expand"));
		Intent expand = action("EXPAND", "expanded.json");
		// Framework string arrays supply the four resource ids, so no app resources are needed;
		// their lengths may differ.
		expand.putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes);
		expand.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.imProtocols);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		start(expand);
		// Both replies are expected in turn: expanded first, then saved because
		// SAVE_AFTER_EXPANDING is set.
		assertEquals("p-expand", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("expanded.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		Resources resources = context.getResources();
		String[] files = resources.getStringArray(android.R.array.phoneTypes);
		String[] titles = resources.getStringArray(android.R.array.imProtocols);
		String[] descriptions = resources.getStringArray(android.R.array.emailAddressTypes);
		String[] types = resources.getStringArray(android.R.array.postalAddressTypes);
		// Expected track count is the shortest array, e.g. lengths 10, 7, 4 and 5 give 4 tracks.
		int count = Math.min(Math.min(files.length, titles.length),
				Math.min(descriptions.length, types.length));
		Playlist expanded = PlaylistManager
				.getCurrentPlaylist();
		// The expanded playlist is the same object handed to AudioService.
		assertSame(expanded, AudioService.getPlaylist());
		// Repeat mode 2 is kept from the playlist set before expanding.
		assertEquals(2, expanded.repeatMode);
		assertEquals(count, expanded.tracks.size());
		Playlist.Track last = expanded.tracks.get(count - 1);
		assertEquals(files[count - 1], last.file);
		assertEquals(titles[count - 1], last.title);
		assertEquals(descriptions[count - 1], last.description);
		assertEquals(types[count - 1], last.type);
	}

	@Test
	public void loadAfterCancelIsCancelled() throws Exception {
		new Playlist.PlaylistLoader(playlist("p-cancel")).save(context, "cancel.json");
		// One controller carries both commands, cancel with start id 1 and load with start id 2,
		// so the load runs on the service instance that was cancelled.
		ServiceController<PlaylistManager> service =
				Robolectric.buildService(
						PlaylistManager.class,
						action("CANCEL", null)).create().startCommand(0, 1);
		service.withIntent(PlaylistManager
				.createLoadIntent(context, "cancel.json")).startCommand(0, 2);
		// The load after cancel reports CANCELLED_LOADING on ERROR and installs no playlist.
		assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(PlaylistManager
				.getCurrentPlaylist());
	}

	@Test
	public void unparsableFileLeavesStatusLoading() throws Exception {
		// Bytes that cannot parse as a playlist, written where load reads.
		try(OutputStream out = context.openFileOutput("unparsable.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		start(PlaylistManager.createLoadIntent(
				context, "unparsable.json"));
		// A parse failure reports LOADING, and isLoading stays true while the saving and expanding
		// flags are false.
		assertEquals("LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertTrue(PlaylistManager.isLoading(context));
		assertFalse(PlaylistManager.isSaving(context));
		assertFalse(PlaylistManager
				.isExpanding(context));
	}

	/**
	 * Two audio/mpeg tracks, repeat mode 2 and position 4500; only the id changes per test, so
	 * replies can be matched by PLAYLIST_ID.
	 */
	private Playlist playlist(String id) {
		Playlist playlist = new Playlist(id, "Saved list");
		playlist.repeatMode = 2;
		playlist.trackPosition = 4500L;
		playlist.tracks.add(new Playlist.Track("one.mp3", "One", "The first", "audio/mpeg"));
		playlist.tracks.add(new Playlist.Track("two.mp3", "Two", "The second", "audio/mpeg"));
		return playlist;
	}

	/**
	 * Explicit intent to PlaylistManager; FILENAME is left out when null, as for CANCEL.
	 */
	private Intent action(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action, null, context,
				PlaylistManager.class);
		if(filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	/**
	 * Each call builds a fresh service instance and sends one command with start id 1.
	 */
	private void start(Intent intent) {
		Robolectric.buildService(PlaylistManager.class,
				intent).create().startCommand(0, 1);
	}

	private Intent await(String broadcast) {
		return broadcasts.await(PREFIX + "broadcast." + broadcast);
	}
}

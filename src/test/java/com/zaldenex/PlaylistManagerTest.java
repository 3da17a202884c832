/*
 * Exercises PlaylistManager, an IntentService, by running its intents under Robolectric and
 * checking the last local broadcast it sent and the status that readStatus returns. setUp
 * registers for the loaded, not loaded, expanded, saved and error broadcasts, and sets a new
 * current playlist "list-1" titled "My list". Tests save that playlist and load it back with and
 * without a maximum age, try missing, malformed and empty file names, expand it from string array
 * resources and save the result, and cancel a load and an expansion before they run.
 */
package com.zaldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PlaylistManager.ACTION_PLAYLIST_LOADED,
                PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                PlaylistManager.ACTION_PLAYLIST_SAVED,
                PlaylistManager.ACTION_ERROR}) {
            filter.addAction(action);
        }
        // The filter carries the default category, so broadcasts with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is static, so each test starts from a new one.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("list-1", "My list").build());
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Runs the intent as Android runs it, and returns the last broadcast that it sent.
     */
    private Intent run(Intent intent) {
        // handleIntent runs the intent synchronously on the test thread.
        return run(Robolectric.buildIntentService(PlaylistManager.class, intent).create());
    }

    private Intent run(IntentServiceController<PlaylistManager> controller) {
        controller.handleIntent();
        // Idling delivers the broadcasts posted to the main thread; at least one must have
        // arrived, or the index of -1 throws.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(app);
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(name);
    }

    private void save(String filename) {
        Intent saved = run(intent(PlaylistManager.ACTION_SAVE, filename));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_SAVED, saved.getAction());
        assertEquals(filename, extra(saved, PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    private Intent load(String filename, long maxAge) {
        return run(intent(PlaylistManager.ACTION_LOAD, filename)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    @Test
    public void savesAPlaylistAndLoadsItWithAndWithoutAnAgeLimit() {
        save("list.json");
        // With no current playlist, a successful load can only come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("list-1", extra(loaded, PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("My list", PlaylistManager.getCurrentPlaylist().title);
        // Loading also hands the very same playlist object to AudioService.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // The file was written moments ago, well inside a day, so it loads as FRESH.
        loaded = load("list.json", DateUtils.DAY_IN_MILLIS);
        assertEquals(PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void reportsAPlaylistThatCannotBeLoaded() throws Exception {
        save("old.json");
        // The 20 ms sleep makes the file older than the 1 ms limit below, so it is reported STALE.
        Thread.sleep(20);
        Intent notLoaded = load("old.json", 1);
        assertEquals(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, notLoaded.getAction());
        assertEquals("STALE", extra(notLoaded, PlaylistManager.EXTRA_STATUS));

        notLoaded = load("missing.json", 0);
        assertEquals(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, notLoaded.getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // Truncated JSON, so the read fails and the status becomes ERROR_LOADING.
        java.nio.file.Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"id\":".getBytes());
        assertEquals(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, load("broken.json", 0).getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // An empty file name is expected to end in ACTION_ERROR, not ACTION_PLAYLIST_NOT_LOADED.
        Intent error = load("", 0);
        assertEquals(PlaylistManager.ACTION_ERROR, error.getAction());
        assertEquals("ERROR_LOADING", extra(error, PlaylistManager.EXTRA_STATUS));
    }

    private Intent expandIntent(int titlesResId) {
        // Files, titles, descriptions and track types all come from array resources; only the
        // titles vary from test to test.
        return intent(PlaylistManager.ACTION_EXPAND, "expanded.json")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() {
        run(expandIntent(R.array.playlist_titles));

        // Saving after expanding broadcasts SAVED last, so EXPANDED is the second to last.
        Intent expanded = received.get(received.size() - 2);
        assertEquals(PlaylistManager.ACTION_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("list-1", extra(expanded, PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());

        run(PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals("track2.mp3", PlaylistManager.getCurrentPlaylist().tracks.get(1).file);
    }

    @Test
    public void arraysThatDoNotPairUpFailTheExpansion() {
        // A platform array stands as the titles here and is expected not to pair up with the
        // playlist's files array.
        Intent error = run(expandIntent(android.R.array.emailAddressTypes));
        assertEquals(PlaylistManager.ACTION_ERROR, error.getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A failed expansion leaves the current playlist with no tracks.
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() {
        save("cancelled.json");
        Intent cancel = new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class);

        IntentServiceController<PlaylistManager> controller = Robolectric.buildIntentService(
                PlaylistManager.class, PlaylistManager.createLoadIntent(app, "cancelled.json")).create();
        // The cancel reaches the service through onStartCommand before handleIntent runs the
        // queued load.
        controller.get().onStartCommand(cancel, 0, 1);
        Intent error = run(controller);
        assertEquals(PlaylistManager.ACTION_ERROR, error.getAction());
        assertEquals("CANCELLED_LOADING", extra(error, PlaylistManager.EXTRA_STATUS));

        controller = Robolectric.buildIntentService(PlaylistManager.class, expandIntent(R.array.playlist_titles)).create();
        controller.get().onStartCommand(cancel, 0, 2);
        // Clearing first puts the cancelled expansion's first broadcast at index 0.
        received.clear();
        run(controller);
        assertEquals("CANCELLED_EXPANDING", extra(received.get(0), PlaylistManager.EXTRA_STATUS));
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void aCancelledLoaderStopsReading() throws Exception {
        save("stopped.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The loader is marked cancelled before load is called, so load is expected to stop
        // reading and leave timestamp at 0.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        loader.load(app, "stopped.json");

        assertEquals(0, loader.timestamp);
        assertTrue(loader.isCancelled());
    }
}

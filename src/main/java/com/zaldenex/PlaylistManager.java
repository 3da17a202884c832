package com.zaldenex;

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
 * Service that loads, expands and saves playlists.
 *
 * Clients interact with this service asynchronously via intents and receive
 * the results via local broadcast intents.
 *
 * Errors are broadcast, and the status is also updated and stored.
 */
public class PlaylistManager extends IntentService {

    /**
     * Extra names use a fixed prefix that differs from getActionPrefix; senders and receivers must
     * use these constants rather than rebuild the strings.
     */
    static final String EXTRA_TITLES_RES_ID = "com.exampleuser.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleuser.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private volatile boolean cancelled;
    /**
     *  Handler for loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    static final String EXTRA_MAX_AGE_MILLISECS = "com.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * In-memory copy of the last status set; broadcasts and onDestroy read this, while the static
     * queries read the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;


    /**
     * Handler for expanding.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * getActionPrefix returns a literal and needs no other static field, so these initializers
     * work wherever they sit in the class.
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Sender of the local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Constructor.
     */
    public PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that loads the given playlist file, whatever its age.
     *
     * @param context A Context.
     * @param filename File path.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component, so only this service receives it; the action selects the LOAD branch
        // of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file and makes it the current one. The
     * new playlist is not expanded.
     *
     * @param filename File path.
     * @param maxAgeMillisecs Maximum allowed age of the playlist to be loaded
     * in millisecs. If zero or less, then the age is not checked.
     * @return The loaded playlist, or null if the status is not FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the age is measured from when the load
            // started, not when it ended.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null; a failed one sets ERROR_LOADING, and
            // onHandleIntent reports a cancelled one.
            if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                // Cancelled or failed: no playlist.
                if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: load started at 10,000 ms and the file is stamped 4,000 ms, so the age
                // is 6,000 ms; with a maximum of 5,000 the playlist is STALE.
                long ageMillisecs = now - loader.timestamp;
                // A positive maximum age rejects both too-old playlists and ones stamped in
                // the future (negative age), for example a timestamp one hour ahead of the
                // clock; zero or less skips the check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // The new playlist is handed to AudioService here, but it becomes the
                    // current playlist only when the loaded broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Must precede the IOException catch: FileNotFoundException is a subclass, and the
            // reverse order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null after cancellation, failure, STALE, NOT_FOUND or an I/O error; the status set above
        // tells which.
        return playlist;
    }

    /**
     * Reads the status recorded in the private shared preferences.
     *
     * @param contextWrapper
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when no status was ever written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must equal the one in writeStatus, or reads never see the stored status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.exampleuser.Audioplayer_1588012683_8b1e1d5a0c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // The default is never used, since contains was checked first.
            String statusValue = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Broadcast intents.
     */
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Returns the action prefix string to apply to all (broadcast) intents
     * created by this class.
     *
     * @return Prefix.
     */
    public static String getActionPrefix() {
        // Shared by every action and broadcast name; changing it changes all of them at once, and
        // receivers filter on the full strings.
        return "com.exampleuser.Audioplayer_1588012683_8b1e1d5a0c" + ".PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the current playlist without any broadcast or status change.
        currentPlaylist = playlist;
    }

    /**
     * Intent extras.
     */
    static final String EXTRA_PLAYLIST_ID = "com.exampleuser.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast errors.
     */
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.exampleuser.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.exampleuser.PlaylistManager.extra.STATUS";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.exampleuser.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleuser.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampleuser.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Reads and returns the current playlist.
     *
     * @return Playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        // currentPlaylist is static, so it outlives each service instance; IntentService stops
        // itself once its queue is empty.
        return currentPlaylist;
    }

    /**
     * Determines whether the playlist is currently expanding.
     *
     * @return True if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status rather than the field, so it works without a running service; a
        // stored value also survives process restarts.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a playlist is currently loading or expanding.
     *
     * @return True if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a playlist is currently saving or expanding.
     *
     * @return True if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Initialisation, called before onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast methods can use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Optional cleanup, called upon destruction.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left running unless the status is still SAVING; only an
        // in-progress load or save that the status no longer reports as SAVING is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING
                || loader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expansion still preparing or expanding is cancelled; a finished or cancelled one
        // is left alone.
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PREPARING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
            expander.cancel();
        }
        // IntentService's onDestroy quits the worker looper but does not interrupt a running
        // onHandleIntent, so the cancel states set above are what reach running work.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even an invalid request
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the maximum age is one day; createLoadIntent passes 0 so the
                // age is not checked.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is an ERROR_LOADING without any load attempt.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel checks come before the null check because a cancelled load also
                    // yields a null playlist, and it must be reported as an error rather than as
                    // not loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first so isExpanding and isLoadingOrExpanding report true while the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a concurrent setCurrentPlaylist cannot change which playlist this
                // request expands.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Taken now because playlist may be set to null below, and the error
                    // broadcasts still need the id.
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename (null) still counts as non-empty here; savePlaylist then
                    // rejects it and broadcasts an error.
                    boolean shouldSave = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancelled flag is set only by ACTION_CANCEL in onStartCommand, which
                    // runs on the main thread while this method runs on the worker thread, hence
                    // the volatile field.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else {
                        Resources resources = null;
                        Playlist newPlaylist = null;
                        if (playlist != null
                                && (resources = getResources()) != null) {
                            // A new expander per request, kept in the field so onStartCommand and
                            // onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // A resource id that was not supplied defaults to 0, which
                            // getStringArray rejects with an exception rather than returning
                            // an empty array.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The playlist metadata is carried over so the expanded playlist keeps
                            // it.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.copyright = playlist.copyright;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        // Stays null when getResources returns null, which is then reported as
                        // ERROR_EXPANDING.
                        playlist = newPlaylist;
                    }
                    if (cancelled) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; broadcastPlaylistExpanded
                        // makes it the current one just after.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving happens only after a successful expansion, and saves the expanded
                        // playlist, not the one the request started from.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // No current playlist: the error carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The status was set to SAVING above, and savePlaylist sets it again before
                // saving, or to ERROR_SAVING on null input.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Not here, but in onStartCommand.
            }
        }
    }

    /**
     * Overridden for if the ACTION_CANCEL is received.
     *
     * @param intent Intent.
     * @param flags Flags.
     * @param startId Identifier for this request.
     * @return An integer indicating what action to take after the call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled here, before the intent is queued, because onHandleIntent runs
                // requests one at a time and would only see it after the running work finished.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf triggers onDestroy, which also cancels a load or expansion still in
                // progress.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so onHandleIntent receives it later and ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the status to the given value, and writes it to persistent storage.
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast sent right after carries the new status.
        status = newStatus;
        // The status is stored so the static isExpanding and is...OrExpanding queries can read it
        // from other components without a reference to this service.
        writeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        // Receivers' IntentFilters must include CATEGORY_DEFAULT, because an intent matches only
        // if every category it carries is in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A loaded playlist becomes the current one only once it is broadcast, so listeners
        // reading getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // playlist must not be null here; the caller sends this only for a non-null playlist.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells listeners why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the given playlist to the given file, and broadcasts the result.
     *
     * @param playlist The playlist object. If null, an error is broadcast.
     * @param filename Path of the file to save to. If null or empty, an error
     * is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING again because this is also reached from EXPAND, where the status was
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the saving loader, which onDestroy and onStartCommand act on.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                // SAVED is set only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status as a key in persistent storage.
     *
     * @param key Name of single data.
     * @param status Status value.
     * @see setStatus()
     * @see readStatus()
     */
    private void writeStatus(String key, PlaylistStatus status) {
        // Must match the file name in readStatus.
        SharedPreferences prefs = getSharedPreferences(
                "com.exampleuser.Audioplayer_1588012683_8b1e1d5a0c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus returns the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast is queued, as for a loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or id leaves that extra out; receivers then get null from getStringExtra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts carry the status name so listeners can tell cancelling from failing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

}

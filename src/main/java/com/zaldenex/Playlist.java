package com.zaldenex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String copyright;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * One track of a playlist.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Shared by the loader constructor and PlaylistExpander.build.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Creates the playlist that the loader read.
     *
     * @param loader A loader whose load has completed.
     * @param context A Context.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // json is unset after a cancelled or failed load, and this line then throws. optString
        // gives "" for missing keys, and a missing "tracks" array gives no tracks.
        this(loader.json.optString("id"), loader.json.optString("title"));
        description = loader.json.optString("description");
        author = loader.json.optString("author");
        artwork = loader.json.optString("artwork");
        copyright = loader.json.optString("copyright");
        JSONArray array = loader.json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Every entry must be a JSON object; anything else yields null and throws on the next
            // line.
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    /**
     * Loads and saves a playlist in the app's private files, as one JSON object holding the
     * playlist's fields, the time it was saved ("timestamp", in milliseconds) and its "tracks".
     */
    public static class PlaylistLoader {

        public enum LoaderState { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state;
        /**
         * When the playlist was saved, in milliseconds.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        /**
         * Constructor for loading.
         */
        public PlaylistLoader() {
            // Without a playlist, save throws on a loader made this way.
            playlist = null;
            state = LoaderState.LOADING;
        }

        /**
         * Constructor for saving.
         *
         * @param playlist The playlist to save.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            state = LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist saved in the given private file.
         *
         * @throws java.io.FileNotFoundException If there is no such file.
         * @throws IOException If it can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Cancellation is checked between lines. Line endings become '\n', which does not
                // affect the JSON.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                // Returns without throwing, leaving state CANCELLED and json unset, so callers
                // must check isCancelled.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without "timestamp" fails to load.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped, so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Replaces a CANCELLED set after the last check.
            state = LoaderState.LOADED;
        }

        /**
         * Writes the playlist to the given private file, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // A failure after this point leaves the file truncated or partial.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    // put with a null value leaves the key out, so null fields read back as "".
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Keeps the new time even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("copyright", playlist.copyright)
                        .put("timestamp", timestamp).put("tracks", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Saving never checks cancellation, and SAVED replaces any CANCELLED set meanwhile.
            state = LoaderState.SAVED;
        }
    }

    /**
     * Builds an expanded playlist from the tracks that are added to it.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PREPARING, EXPANDING, EXPANDED, CANCELLED, FAILED }

        public volatile ExpanderState state = ExpanderState.PREPARING;
        public String description;
        public String author;
        public String artwork;
        public String copyright;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();
        /**
         * Stays set, so once one addTracks call mismatches, every build fails.
         */
        private boolean mismatched;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Synchronized with moveTo, so a cancel is never overwritten by a state change.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Moves to the given state unless cancelled.
         *
         * @return False if cancelled.
         */
        private synchronized boolean moveTo(ExpanderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Adds one track for each file; the arrays must be of the same length.
         *
         * @return This expander.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A mismatched call adds none of its tracks; tracks from earlier calls stay. A null
            // array throws.
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                mismatched = true;
            } else {
                for (int i = 0; i < files.length; i++) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        /**
         * Builds the expanded playlist.
         *
         * @return The playlist, or null if cancelled or the added arrays didn't pair up.
         */
        public Playlist build() {
            if (mismatched) {
                // Becomes FAILED unless already cancelled.
                moveTo(ExpanderState.FAILED);
                return null;
            }
            if (!moveTo(ExpanderState.EXPANDING)) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            for (Track track : tracks) {
                // Checked before each track, so a cancel stops the build partway.
                if (isCancelled()) {
                    return null;
                }
                // The Track objects are shared with the expander; their fields are final.
                playlist.tracks.add(track);
            }
            // A cancel after the last track still gives null.
            return moveTo(ExpanderState.EXPANDED) ? playlist : null;
        }
    }
}

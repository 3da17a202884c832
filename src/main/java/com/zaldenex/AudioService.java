package com.zaldenex;

/**
 * The player's side of the playlist manager: keeps the playlist handed over for playing.
 */
public class AudioService {

    /**
     * The playlist to play.
     */
    static volatile Playlist playlist;

    /**
     * Called when a playlist has been loaded.
     *
     * @param loaded The loaded playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Whichever of the two calls came last decides the playlist.
        playlist = loaded;
    }

    /**
     * Called when a playlist has been expanded.
     *
     * @param expanded The expanded playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // Replaces a loaded playlist too; there is no merging.
        playlist = expanded;
    }
}

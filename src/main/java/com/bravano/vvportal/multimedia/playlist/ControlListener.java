package com.bravano.vvportal.multimedia.playlist;

/**
 * The player controls ask their screen for the playlist.
 */
public interface ControlListener {

	void onPlaylistRequested();
}

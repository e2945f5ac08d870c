/*
 * Distinguishes the two playback states, playing and paused.
 */
package app.player.library;

public enum PlaybackState {
	PLAYING,
	PAUSED
}

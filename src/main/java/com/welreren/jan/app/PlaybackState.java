/*
 * Four playback states; broadcasts carry them by name and receivers parse them back with valueOf.
 */
package com.welreren.jan.app;

public enum PlaybackState
{
	Playing,
	Paused,
	Stopped,
	Preparing
}

/*
 * The play button reads STREAM or DOWNLOAD from the screen's playMode on each press.
 */
package com.welreren.jan.app;

/**
 * How the play button gets an episode that is not downloaded: streamed from its URL, or
 * downloaded first.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}

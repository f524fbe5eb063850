/*
 * Turns cache service broadcasts into changes on the episode screen: status text, saved cache
 * status, the progress bar and the cache menu items. Each action is matched by name. Its FROM_URI
 * extra must then be non-empty and equal to the screen's current uri. LOADED is matched by cache
 * filename and STATUS_CHANGE by its FILE extra instead. A finished download either starts playback
 * through AudioService or records DOWNLOADED, depending on the AUTOPLAY extra.
 */
package com.welreren.jan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Passes cache broadcasts to the activity, ignoring any whose uri is not the one shown.
 */
public class EpisodeAudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast16569_Episode  activity;

	public EpisodeAudioCacheServiceReceiver(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String intentAction = intent.getAction();
		if ("com.example.audioplayer.AudioCache.broadcast.LOADED".equals(intentAction)) {
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			// LOADED carries no uri, so only the named cache file counts and a broadcast for any
			// other file is dropped.
			if (filename != null && filename.equals("Podcast16569_cache.dat")) {
				activity.updateCacheMenuItems();
			}
		}
		else if ("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING"
				.equals(intentAction)) {
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			// The length check means an empty uri is dropped even when the current uri is empty
			// too.
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				activity.updateCacheMenuItems();
			}
		} else if ("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED"
				.equals(intentAction)
				|| "com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE"
						.equals(intentAction)) {
			// DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (fromUri != null
					&& fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				// The progress bar is hidden first, so it goes away whether the download just
				// finished or the file was already cached.
				Podcast16569_Episode.hideDownloadProgress(activity);
				activity.updateCacheMenuItems();
				boolean autoplay = intent.getBooleanExtra(
						"com.example.audioplayer.extra.AUTOPLAY", false);
				// With autoplay, the status is shown and saved as PLAYING before the play intent
				// starts the file. No SEEK_TO is passed here.
				if (autoplay) {
					Intent playIntent = new Intent(
							"com.example.audioplayer.audio.action.PLAY", null,
							activity.getApplicationContext(), AudioService.class);
					Podcast16569_Episode.showCacheStatus(activity, CacheStatus.PLAYING);
					Podcast16569_Episode.saveCacheStatus(activity, fromUri,
							CacheStatus.PLAYING);
					// Player type 2 is the type EpisodeAudioServiceReceiver requires before it
					// applies a state change to this screen.
					playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX",
							activity.trackIndex);
					playIntent.putExtra(
							"com.example.audioplayer.extra.PLAYER_TYPE",
							2);
					Podcast16569_Episode.startPlayer(activity, playIntent);
				} else {
					// Without autoplay the file is only marked DOWNLOADED, both on screen and in
					// the saved status for this uri.
					Podcast16569_Episode.showCacheStatus(activity, CacheStatus.DOWNLOADED);
					Podcast16569_Episode.saveCacheStatus(activity, fromUri,
							CacheStatus.DOWNLOADED);
				}
			}
		} else if ("com.example.audioplayer.AudioCache.broadcast.DELETED"
				.equals(intentAction)) {
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (fromUri != null
					&& fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				// The deleted text is set directly rather than through a cache status, and nothing
				// is saved for the uri.
				activity.setStatusTextDirect(context.getString(R.string.status_deleted));
				if (activity.handler != null) {
					// The deleted message stays for 4.5 s before the runnable runs on the
					// activity's handler.
					activity.handler.postDelayed(new DeletedMessageRunnable(this),
							4500);
				}
				// The toast shows whether or not a handler exists, so the deletion is reported
				// even when no delayed runnable is posted.
				Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.example.audioplayer.AudioCache.broadcast.CANCELLED"
				.equals(intentAction)) {
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				// Unlike the downloader's CANCELLED broadcast, this one leaves the progress bar as
				// it is.
				Podcast16569_Episode.showCacheStatus(activity, CacheStatus.CANCELLED);
				activity.updateCacheMenuItems();
			}
		} else if ("com.example.audioplayer.AudioCache.broadcast.ERROR"
				.equals(intentAction)) {
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				String error = intent
						.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				// A non-empty message from the service wins over the generic ERROR status text,
				// and the menu is refreshed either way.
				if (error != null && error.length() > 0) {
					activity.setStatusTextDirect(context.getString(
							R.string.error_message, error));
				} else {
					Podcast16569_Episode.showCacheStatus(activity, CacheStatus.ERROR);
				}
				activity.updateCacheMenuItems();
			}
		} else if ("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE"
				.equals(intentAction)) {
			String file = intent
					.getStringExtra("com.example.audioplayer.extra.FILE");
			if (file != null && file.length() > 0
					&& file.equals(activity.getCurrentUri())) {
				String status = intent
						.getStringExtra("com.example.audioplayer.extra.STATUS");
				// A missing status extra leaves both the screen and the menu unchanged.
				if (status != null) {
					// The status extra must be the exact name of a CacheStatus constant; any other
					// name makes valueOf throw IllegalArgumentException.
					CacheStatus stat = CacheStatus.valueOf(status);
					Podcast16569_Episode.showCacheStatus(activity, stat);
					activity.updateCacheMenuItems();
				}
			}
		}
	}
}

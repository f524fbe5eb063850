/*
 * Mirrors file downloader broadcasts on the episode screen: byte progress as text and as a bar,
 * then cancellation or error. Every action first requires a non-empty FROM_URI equal to the
 * screen's current uri. Transfers for other episodes therefore leave the screen alone, and a shown
 * error or cancel always hides the bar.
 */
package com.welreren.jan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows download progress, cancellation and errors for the shown uri only.
 */
public class EpisodeFileDownloaderReceiver extends BroadcastReceiver 
{
	final Podcast16569_Episode  activity;

	public EpisodeFileDownloaderReceiver(Podcast16569_Episode activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String intentAction = intent.getAction();
		if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				// Missing byte extras read as 0; with a total of 0 the else branch shows only the
				// bytes done.
				long progress = intent.getLongExtra(
						"com.example.audioplayer.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra(
						"com.example.audioplayer.extra.TOTAL_BYTES", 0);
				// A total of 0 means the length is unknown: the text leaves out the total and the
				// progress bar is not touched.
				if (total > 0) {
					// For 3,145,728 of 10,485,760 bytes, the text holds both as short file sizes
					// and the bar gets 3072 of 10240.
					String formatted = FormatUtils.formatProgressOfTotal(
							context,
							progress,
							total,
							context.getString(R.string.downloading_x_of_y_bytesize));
					activity.setStatusTextDirect(formatted);
					// The progress bar takes int values, so both byte counts go in as kilobytes.
					Podcast16569_Episode.showDownloadProgress(activity,
							FormatUtils.toKilobytes(progress),
							FormatUtils.toKilobytes(total));
				} else {
					// Any total of 0 or below lands here, so a negative length never reaches the
					// progress bar.
					String formatted = FormatUtils.formatProgress(
							context, progress, context
									.getString(R.string.downloading_x_bytesize));
					activity.setStatusTextDirect(formatted);
				}
				// Called on every progress broadcast, so the menu follows the cache status while
				// downloading.
				activity.updateCacheMenuItems();
			}
		} else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED"
				.equals(intentAction)) {
			// Only this cancel from the downloader hides the progress bar, and no cache status is
			// saved for the uri.
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				Podcast16569_Episode.showCacheStatus(activity, CacheStatus.CANCELLED);
				Podcast16569_Episode.hideDownloadProgress(activity);
				activity.updateCacheMenuItems();
			}
		} else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(intentAction)) {
			String fromUri = intent
					.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(activity.getCurrentUri())) {
				String error = intent
						.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				// A non-empty service message is shown inside the error format; otherwise the
				// generic ERROR status text is used.
				if (error != null && error.length() > 0) {
					activity.setStatusTextDirect(context.getString(
							R.string.error_message, error));
				} else {
					Podcast16569_Episode.showCacheStatus(activity, CacheStatus.ERROR);
				}
				// Error and cancellation both hide the progress bar.
				Podcast16569_Episode.hideDownloadProgress(activity);
				activity.updateCacheMenuItems();
			}
		}
	}
}

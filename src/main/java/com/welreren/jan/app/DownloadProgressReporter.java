/*
 * Holds one transfer's uri and downloader, so a copy loop can report byte counts without knowing
 * the uri, and can read cancelled between chunks.
 */
package com.welreren.jan.app;

/**
 * Reports a transfer's progress for one uri. cancelled is set from the main thread to stop the
 * transfer.
 */
class DownloadProgressReporter
{
	private final FileDownloader downloader;
	private final String uri;
	volatile boolean cancelled;

	DownloadProgressReporter(FileDownloader downloader, String uri)
	{
		this.downloader = downloader;
		this.uri = uri;
	}

	void reportProgress(long numBytes, long totalBytes)
	{
		downloader.broadcastProgress(uri, numBytes, totalBytes);
	}
}

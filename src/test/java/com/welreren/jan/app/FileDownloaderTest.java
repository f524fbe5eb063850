/*
 * Starts FileDownloader directly with source, target and refused-type extras against
 * DownloadTest's server, and reads its broadcasts from the shadow application. sent reduces each
 * FileDownloader broadcast to its action suffix and one chosen extra, so a test can compare the
 * sequence as strings.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FileDownloader started on its own, as any caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private Host host;
	private HttpServer server;

	@Before
	public void start() throws Exception
	{
		host = new Host();
		server = DownloadTest.serve(new ArrayList<String>());
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private File start(String action, String name)
	{
		// The target sits in the app's files directory under the same name as the server path, so
		// held.mp3 fetches /held.mp3.
		File file = new File(host.app.getFilesDir(), name);
		host.app.startService(new Intent(action, null, host.app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, DownloadTest.url(server, name))
				.putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath())
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList("text/html"))));
		return file;
	}

	private List<String> sent(String extra)
	{
		List<String> sent = new ArrayList<String>();
		// Iterates over a copy, since a worker can still add broadcasts while this reads.
		for (Intent intent : new ArrayList<Intent>(shadowOf(host.app).getBroadcastIntents()))
			if (intent.getAction().contains("FileDownloader"))
				sent.add(intent.getAction().replace("com.example.audioplayer.FileDownloader.broadcast.", "") + " "
						+ intent.getExtras().get(extra));
		return sent;
	}

	@Test
	public void downloadBroadcastsProgressAndRefusesHtml() throws Exception
	{
		File file = start(null, "episode.mp3");
		host.run();
		assertArrayEquals(DownloadTest.BODY, Files.readAllBytes(file.toPath()));
		List<String> sent = sent(FileDownloader.EXTRA_TO_PATH);
		// PROGRESS broadcasts carry no target path, so their extra reads null.
		assertEquals(Arrays.asList("DOWNLOADING " + file.getPath(), "PROGRESS null", "DOWNLOADED " + file.getPath()),
				Arrays.asList(sent.get(0), sent.get(1), sent.get(sent.size() - 1)));
		// The second-to-last broadcast is the final PROGRESS, with both the byte count and the
		// total at the full 20000; all three lists index the same broadcasts.
		assertEquals("PROGRESS 20000", sent(FileDownloader.EXTRA_PROGRESS_BYTES).get(sent.size() - 2));
		assertEquals("PROGRESS 20000", sent(FileDownloader.EXTRA_TOTAL_BYTES).get(sent.size() - 2));
		File page = start(null, "page.mp3");
		host.run();
		sent = sent("com.example.audioplayer.extra.ERROR_MESSAGE");
		assertEquals("ERROR Unacceptable content-type.", sent.get(sent.size() - 1));
		assertFalse(page.exists());
	}

	@Test
	public void downloadIntoAFolderTakesItsNameFromTheAddress() throws Exception
	{
		// No action and no refused types here; the target is an existing directory, and the file
		// inside takes the last segment of the address.
		host.app.startService(new Intent(host.app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, DownloadTest.url(server, "episode.mp3"))
				.putExtra(FileDownloader.EXTRA_TO_PATH, host.app.getFilesDir().getPath()));
		host.run();
		assertArrayEquals(DownloadTest.BODY, Files.readAllBytes(new File(host.app.getFilesDir(), "episode.mp3").toPath()));
	}

	@Test
	public void cancelStopsTheTransfer() throws Exception
	{
		File file = start(null, "held.mp3");
		host.until(() -> file.length() > 0);
		// Cancelling an address that no download uses must change nothing and create no file.
		File other = start(FileDownloader.ACTION_CANCEL, "other.mp3");
		start(FileDownloader.ACTION_CANCEL, "held.mp3");
		// Both cancels are delivered while the transfer is blocked after its first chunk.
		// Releasing the server then lets the worker end, and the partial file must be removed with
		// a CANCELLED broadcast and no DOWNLOADED or ERROR.
		host.deliver();
		DownloadTest.allowed = DownloadTest.BODY.length;
		host.until(() -> !file.exists());
		List<String> sent = sent(FileDownloader.EXTRA_FROM_URI);
		assertTrue(sent.contains("CANCELLED " + DownloadTest.url(server, "held.mp3")));
		assertFalse(sent.toString().contains("DOWNLOADED") || sent.toString().contains("ERROR") || other.exists());
	}
}

/*
 * Tests the episode screen's download, cancel, delete and failure paths end to end against a local
 * HttpServer, with Host standing in for Android's service delivery. Each test builds a playlist,
 * opens Podcast16569_Episode at a track, and acts through the options menu, the context menu or
 * the play button. It then reads the status text, menu visibility and the file in the cache
 * directory. The server records each requested path so request counts can be asserted, and the
 * static allowed counter holds a held file part way until a test releases it.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads from the episode screen, against a server on 127.0.0.1 that serves audio, answers 404
 * for "missing" and an HTML page for "page".
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * Every response body is these 20000 bytes, written as ten 2000-byte chunks; serve sets one
	 * byte to 42 so the body is not all zeros.
	 */
	static final byte[] BODY = new byte[20000];
	/**
	 * Bytes of a "held" file that the server sends before it waits for more to be allowed.
	 */
	static volatile int allowed;
	/**
	 * Copy-on-write because the server thread appends while the test thread reads and compares.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	HttpServer server;
	Host host;
	ActivityController<Podcast16569_Episode> controller;
	Podcast16569_Episode screen;

	/**
	 * Static so that the other download tests reuse the same server. Each call resets allowed to
	 * 2000, so a held file stops after its first chunk until a test raises it.
	 */
	static HttpServer serve(List<String> requests) throws Exception
	{
		BODY[7] = 42;
		allowed = 2000;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String name = exchange.getRequestURI().getPath();
			requests.add(name);
			exchange.getResponseHeaders().add("Content-Type", name.startsWith("/page") ? "text/html" : "audio/mpeg");
			boolean missing = name.startsWith("/missing");
			// A length of -1 tells HttpServer there is no body, so a 404 writes nothing; the loop
			// below also skips it through missing.
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int offset = 0; !missing && offset < BODY.length; offset += 2000)
				{
					// For held paths, each chunk waits while its offset has reached allowed, for
					// at most 10 s per chunk, and is then sent anyway. Example: with allowed at
					// 2000, the chunk at offset 0 goes out and the one at 2000 waits. Raising
					// allowed to 18000 lets chunks through offset 16000, nine of ten.
					for (long end = System.currentTimeMillis() + 10000; name.startsWith("/held") && offset >= allowed
							&& System.currentTimeMillis() < end; )
						Thread.sleep(10);
					out.write(BODY, offset, 2000);
					out.flush();
				}
			}
			catch (InterruptedException e)
			{
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Before
	public void start() throws Exception
	{
		host = new Host();
		server = serve(requests);
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Shows the first of the episodes and answers the file that it is downloaded to.
	 */
	private File open(String... names) throws Exception
	{
		String[] urls = new String[names.length];
		String[] types = new String[names.length];
		for (int index = 0; index < names.length; index++)
		{
			urls[index] = url(server, names[index]);
			types[index] = "remote";
		}
		// Every track is remote, and its name fills both string arrays after the URLs.
		Podcast16569_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "Title").addTracks(urls, names, names, types).build());
		controller = Robolectric.buildActivity(Podcast16569_Episode.class,
				new Intent(host.app, Podcast16569_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
		screen = controller.get();
		host.run();
		return file(names[0]);
	}

	private File file(String name)
	{
		// The path comes from the cache's own makeFileName, so the test does not depend on how
		// addresses map to file names.
		return new File(screen.audioCache.getCacheDirectory(), screen.audioCache.makeFileName(url(server, name)));
	}

	private void show(int index)
	{
		// newIntent switches tracks on the same activity instance, as a new intent to a running
		// screen does.
		controller.newIntent(new Intent(host.app, Podcast16569_Episode.class).putExtra("TRACK_INDEX", index));
	}

	/**
	 * Leaves the screen, starts the app again and opens the episodes.
	 */
	private void restart(String... names) throws Exception
	{
		// Tearing down and running the host lets the screen's last intents finish. The new Host
		// then replaces every service instance, so only what was persisted survives.
		controller.pause().stop().destroy();
		host.run();
		host = new Host();
		open(names);
	}

	private void play() throws Exception
	{
		screen.findViewById(R.id.play).performClick();
		host.run();
	}

	private String status()
	{
		return ((TextView)screen.findViewById(R.id.status_text)).getText().toString();
	}

	private String contextMenu()
	{
		// Builds a fresh context menu for the play button and joins its item ids in order, each
		// followed by a space. The ids differ by state: "11 12 14 " before a download, "13 "
		// during one, and "15 19 " after it.
		ContextMenuBuilder items = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(items, screen.findViewById(R.id.play), null);
		String ids = "";
		for (int index = 0; index < items.size(); index++)
			ids += items.getItem(index).getItemId() + " ";
		return ids;
	}

	private boolean visible(String item)
	{
		// Reads the screen's private MenuItem field by reflection, so the names passed must match
		// field names in Podcast16569_Episode.
		return ((MenuItem)ReflectionHelpers.getField(screen, item)).isVisible();
	}

	private void choose(int id)
	{
		screen.onContextItemSelected(new RoboMenuItem(id));
	}

	private File download() throws Exception
	{
		File file = open("held.mp3", "episode.mp3");
		assertTrue(visible("downloadItem"));
		shadowOf(screen).clickMenuItem(R.id.download);
		host.until(() -> screen.audioCache.getStatus(url(server, "held.mp3")) == CacheStatus.DOWNLOADING);
		// Lets nine chunks, or 18000 bytes, through and holds the tenth, so the screen can be
		// caught mid-download.
		allowed = 18000;
		host.until(() -> status().matches("Downloading .+ of .+") && visible("cancelDownloadItem")
				&& screen.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
		allowed = BODY.length;
		host.run();
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertEquals("Downloaded", status());
		return file;
	}

	@Test
	public void downloadShowsProgressAndIsNotRepeated() throws Exception
	{
		download();
		assertFalse(visible("downloadItem") || visible("cancelDownloadItem"));
		assertTrue(visible("deleteItem"));
		assertEquals("15 19 ", contextMenu());
		// Choosing 12 after the file is complete must not reach the server: the request count
		// stays at one, and an ALREADY_IN_CACHE broadcast is sent instead.
		choose(12);
		host.run();
		assertEquals(1, requests.size());
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> intent.getAction().endsWith("ALREADY_IN_CACHE")));
		assertEquals("Downloaded", status());
	}

	@Test
	public void downloadAndPlayPlaysTheFile() throws Exception
	{
		File file = open("episode.mp3");
		// The shadow player accepts only sources that have registered media, so the file's path
		// gets 60 s of media before playback is asked for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		assertEquals("11 12 14 ", contextMenu());
		choose(11);
		host.run();
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Playing", status());
	}

	@Test
	public void cancelStopsTheDownloadOnlyAndSameNamedEpisodesKeepTheirFiles() throws Exception
	{
		// Both tracks end in held.mp3 but have different paths, so they must get separate cache
		// files; each stops after its first 2000 bytes.
		File file = open("held.mp3", "b/held.mp3");
		choose(12);
		host.until(() -> status().startsWith("Downloading") && file.exists());
		show(1);
		choose(12);
		show(0);
		assertEquals("13 ", contextMenu());
		choose(13);
		// deliver hands the cancel to its service without waiting for workers, which are still
		// blocked on the held server.
		host.deliver();
		// Once the server is released, the cancelled transfer must end with its partial file
		// removed, while the second track's download completes.
		allowed = BODY.length;
		host.until(() -> !file.exists() && status().equals("Cancelled"));
		assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
		assertEquals("11 12 14 ", contextMenu());
		host.run();
		assertEquals("Cancelled", status());
		show(1);
		assertEquals("Downloaded", status());
		assertArrayEquals(BODY, Files.readAllBytes(file("b/held.mp3").toPath()));
		show(0);
		// A new download of the cancelled track must work, making a third request for /held.mp3.
		choose(12);
		host.run();
		assertEquals("Downloaded", status());
		assertEquals(Arrays.asList("/held.mp3", "/b/held.mp3", "/held.mp3"), requests);
	}

	@Test
	public void downloadEndingAfterLeavingTheScreenIsKept() throws Exception
	{
		open("held.mp3");
		choose(12);
		host.until(() -> status().startsWith("Downloading"));
		controller.pause().stop().destroy();
		host.until(() -> host.app.getFileStreamPath("Podcast16569_cache.dat").exists());
		allowed = BODY.length;
		host.run();
		// Reopening with the same Host keeps the cache service instance, which must have recorded
		// the download finished while no screen was open.
		open("held.mp3");
		assertEquals("Downloaded", status());
		assertEquals("15 19 ", contextMenu());
	}

	@Test
	public void failuresShowOnTheScreen() throws Exception
	{
		for (String name : new String[]{"missing.mp3", "page.mp3"})
		{
			File file = open(name);
			choose(12);
			host.run();
			assertEquals(name.startsWith("missing") ? "Error: HTTP 404 Not Found" : "Error: Unacceptable content-type.", status());
			assertFalse(file.exists());
		}
		// With DOWNLOAD as the default play mode, play checks the network and then external
		// storage, each failure shown as a toast read straight after the click.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open("episode.mp3");
		host.network(false);
		screen.findViewById(R.id.play).performClick();
		assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
		host.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.play).performClick();
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
		host.run();
		// Only the two failing downloads reached the server; neither play click made a request.
		assertEquals(2, requests.size());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		File file = download();
		// Replacing the downloaded file with a non-empty directory makes the delete fail, and the
		// error must name that path.
		File inside = new File(file, "file");
		assertTrue(file.delete() && inside.mkdirs());
		choose(19);
		host.until(() -> status().startsWith("Error"));
		assertEquals("Error: " + host.app.getString(R.string.error_unable_to_delete_file, file.getPath()), status());
		inside.delete();
		choose(19);
		host.until(() -> status().equals("Deleted"));
		assertFalse(file.exists());
		assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("11 12 14 ", contextMenu());
		// The Deleted status clears itself within 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("", status());
	}

	@Test
	public void downloadIsKnownAfterRestartAndPlaybackIsNot() throws Exception
	{
		File file = download();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(server, "episode.mp3")), new ShadowMediaPlayer.MediaInfo(60000, 0));
		play();
		assertEquals("Playing", status());
		// After a restart only the download survives, not the playback state.
		restart("held.mp3", "episode.mp3");
		show(0);
		assertEquals("Downloaded", status());
		assertEquals("15 19 ", contextMenu());
		assertFalse(visible("downloadItem"));
		play();
		assertTrue(host.service(AudioService.class).isDownloaded() && host.service(AudioService.class).isPlaying());
		show(1);
		play();
		assertEquals("Streaming", status());
		// A track that was only streamed leaves nothing behind: after a restart its status is
		// empty and it shows the not-downloaded context items.
		restart("held.mp3", "episode.mp3");
		show(1);
		assertEquals("", status());
		assertEquals("11 12 14 ", contextMenu());
	}
}

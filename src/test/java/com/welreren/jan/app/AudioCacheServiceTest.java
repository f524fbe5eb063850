/*
 * Drives AudioCacheService only through started intents and checks it through the instance that
 * Host holds. A fresh Host between save and load replaces that instance, and the new one reports
 * the URL as not cached. Only LOAD_CACHE can then bring the entry back, which proves that the
 * saved file carried it.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The intents that the episode screen sends AudioCacheService when the cache is not bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private Host host;

	private void send(String action, String uri) throws Exception
	{
		// The action is the fixed prefix plus the verb; when uri is null the extra is still added,
		// holding null.
		host.app.startService(new Intent("com.example.audioplayer.AudioCache.action." + action, null, host.app,
				AudioCacheService.class).putExtra("com.example.audioplayer.extra.FROM_URI", uri));
		host.run();
	}

	@Test
	public void intentsDownloadSaveLoadAndDelete() throws Exception
	{
		host = new Host();
		HttpServer server = DownloadTest.serve(new ArrayList<String>());
		String url = DownloadTest.url(server, "episode.mp3");
		send("DOWNLOAD", url);
		File file = new File(host.service(AudioCacheService.class).getFilePath(url));
		assertArrayEquals(DownloadTest.BODY, Files.readAllBytes(file.toPath()));
		send("SAVE_CACHE", null);
		assertTrue(new File(host.app.getFilesDir(), "com.samplevendor.jan.app_cache.dat").exists());
		host = new Host();
		assertFalse(host.service(AudioCacheService.class).isCached(url));
		send("LOAD_CACHE", null);
		assertTrue(host.service(AudioCacheService.class).isCached(url));
		send("DELETE", url);
		// Deletion completes off the main looper, so the test polls with until before it checks
		// that the file is gone.
		host.until(() -> !host.service(AudioCacheService.class).isCached(url));
		assertFalse(file.exists());
		server.stop(0);
	}
}

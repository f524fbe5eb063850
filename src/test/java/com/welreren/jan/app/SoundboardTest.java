/*
 * Plays a three-clip playlist through the soundboard service by sending action intents and reading
 * the player back. ShadowMediaPlayer is told each clip's length, and idle() advances the main
 * looper's clock so playback positions move. assertPlaying compares the state, the data source and
 * the position to within 50 ms.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest
{
	private static final String[] CLIPS = {"http://127.0.0.1/bell.mp3", "http://127.0.0.1/horn.mp3", "http://127.0.0.1/drum.mp3"};
	private final Host host = new Host();
	private final SoundboardService soundboard = host.service(SoundboardService.class);

	@Before
	public void handPlaylist()
	{
		// Every clip is registered as 10000 ms long with no preparation delay, so the shadow
		// player can prepare it at once.
		for (String clip : CLIPS)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The clip URLs also serve as the titles and descriptions.
		soundboard.setPlaylist(new PlaylistExpander("board", "Board").addTracks(CLIPS, CLIPS, CLIPS,
				new String[]{"remote", "remote", "remote"}).build());
	}

	private void send(String action, int index) throws Exception
	{
		// The track index goes under a different extra prefix than the action. The one-argument
		// send uses index 0.
		host.app.startService(new Intent("com.examplepublisher.jan.app.soundboard.action." + action, null, host.app,
				SoundboardService.class).putExtra("com.example.audioplayer.extra.TRACK_INDEX", index));
		host.run();
	}

	private void send(String action) throws Exception
	{
		send(action, 0);
	}

	private static void idle(long milliseconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	private void assertPlaying(PlaybackState state, String clip, int position)
	{
		assertEquals(state, soundboard.getPlaybackState());
		assertEquals(DataSource.toDataSource(clip), shadowOf(soundboard.player).getDataSource());
		assertEquals(position, soundboard.getCurrentPosition(), 50);
	}

	@Test
	public void playRestartsAndPausesResumeOnlyTheirState() throws Exception
	{
		send("PLAY", 1);
		idle(2000);
		assertPlaying(PlaybackState.Playing, CLIPS[1], 2000);
		// PLAY on the clip already playing restarts it from position 0.
		send("PLAY", 1);
		assertPlaying(PlaybackState.Playing, CLIPS[1], 0);
		idle(1000);
		send("PAUSE");
		idle(1000);
		// Play 1000 ms, then pause for 1000 ms: the position stays at 1000.
		assertPlaying(PlaybackState.Paused, CLIPS[1], 1000);
		send("PLAY_IF_PAUSED");
		idle(1000);
		// Resuming from 1000 and playing another 1000 ms gives 2000.
		assertPlaying(PlaybackState.Playing, CLIPS[1], 2000);
		send("PAUSE_IF_PLAYING");
		idle(1000);
		assertPlaying(PlaybackState.Paused, CLIPS[1], 2000);
		send("STOP");
		// After STOP, PLAY_IF_PAUSED does nothing and the state stays Stopped.
		send("PLAY_IF_PAUSED");
		assertEquals(PlaybackState.Stopped, soundboard.getPlaybackState());
	}

	@Test
	public void skipRewindAndUrl() throws Exception
	{
		send("PLAY", 1);
		// SKIP moves from clip 1 to clip 2.
		send("SKIP");
		idle(2000);
		assertPlaying(PlaybackState.Playing, CLIPS[2], 2000);
		send("REWIND");
		assertPlaying(PlaybackState.Playing, CLIPS[2], 0);
		// SKIP past the last of the three clips stops playback rather than wrapping.
		send("SKIP");
		assertEquals(PlaybackState.Stopped, soundboard.getPlaybackState());
		String url = "http://127.0.0.1/applause.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The URL action plays the intent's data URI from position 0, outside the playlist.
		host.app.startService(new Intent("com.examplepublisher.jan.app.soundboard.action.URL", Uri.parse(url), host.app,
				SoundboardService.class));
		host.run();
		assertPlaying(PlaybackState.Playing, url, 0);
	}
}

/*
 * Tests playback from the episode screen with Robolectric's shadow MediaPlayer, whose clock
 * advances only when the main looper is idled for a time. Every data source gets media info before
 * use, playback is driven by clicks and by options and context menu items, and the checks read the
 * AudioService instance that Host built, plus the screen's texts and visibilities. Timing
 * assertions follow the progress loop posting every second and the blink timer every 500 ms.
 */
package com.welreren.jan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * These addresses get media registered in open, so the shadow player accepts them.
	 */
	private static final String FIRST = "http://127.0.0.1/first.mp3";
	private static final String SECOND = "http://127.0.0.1/second.mp3";
	/**
	 * Fields initialise in order, so Host exists before its AudioService is looked up; each test
	 * gets a fresh pair.
	 */
	private final Host host = new Host();
	private final AudioService service = host.service(AudioService.class);
	private ActivityController<Podcast16569_Episode> controller;
	private Podcast16569_Episode screen;

	/**
	 * Registers each track as 10 s of media and shows the first one; http tracks are remote, paths
	 * local.
	 */
	private Podcast16569_Episode open(String id, String... uris) throws Exception
	{
		String[] titles = new String[uris.length];
		String[] types = new String[uris.length];
		for (int index = 0; index < uris.length; index++)
		{
			// 10 s of media with no preparation delay, so a track ends after idling 10000 ms.
			media(uris[index], new ShadowMediaPlayer.MediaInfo(10000, 0));
			titles[index] = "Title " + index;
			types[index] = uris[index].startsWith("http") ? "remote" : "local";
		}
		Podcast16569_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(id, id).addTracks(uris, titles, titles, types).build());
		controller = Robolectric.buildActivity(Podcast16569_Episode.class, new Intent(host.app, Podcast16569_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
		host.run();
		return controller.get();
	}

	private static void media(String source, ShadowMediaPlayer.MediaInfo info)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
	}

	private void show(int index)
	{
		controller.newIntent(new Intent(host.app, Podcast16569_Episode.class).putExtra("TRACK_INDEX", index));
	}

	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) throws Exception
	{
		screen.onCreateOptionsMenu(new MenuBuilder(screen));
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	private static void idle(long milliseconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	private String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id)
	{
		return screen.findViewById(id).getVisibility();
	}

	private SeekBar seekBar()
	{
		return (SeekBar)screen.findViewById(R.id.seekbar);
	}

	/**
	 * Drags the thumb to the position, holds it there for 2 s and lets go, as the user does.
	 */
	private void seek(int position) throws Exception
	{
		// Uses the listener the screen registered, since no real touch reaches the bar here.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar()).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar());
		// setProgress alone reports the change as not from the user, so the listener is called
		// again with true to update the time text.
		seekBar().setProgress(position);
		listener.onProgressChanged(seekBar(), position, true);
		// Holding 2 s shows that the progress runnable, removed on touch, no longer pulls the bar
		// back to the player position.
		idle(2000);
		assertEquals(position, seekBar().getProgress());
		assertEquals(FormatUtils.formatTime(position), text(R.id.time_current));
		listener.onStopTrackingTouch(seekBar());
		host.run();
	}

	private DataSource source()
	{
		return shadowOf(service.player).getDataSource();
	}

	@Test
	public void playStreamsRemoteEpisode() throws Exception
	{
		screen = open("p", FIRST);
		click(R.id.play);
		assertEquals(DataSource.toDataSource(FIRST), source());
		assertTrue(service.isStreaming());
		assertEquals("Streaming", text(R.id.status_text));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		idle(3000);
		// Within 3000 ms the one-second loop last ran at about 3000 ms, so the bar matches the
		// player within 50 ms and the time reads 0:03.
		assertEquals(service.getCurrentPosition(), seekBar().getProgress(), 50);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void downloadedThenNextLocalTrackPlayAndLastStops() throws Exception
	{
		String local = new File(host.app.getFilesDir(), "local.mp3").getPath();
		screen = open("p", FIRST, local);
		// Marks the first track downloaded by hand, with an empty file and media for its path, so
		// play uses the local file instead of the address.
		File file = new File(screen.audioCache.getCacheDirectory(), "first.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		media(file.getPath(), new ShadowMediaPlayer.MediaInfo(10000, 0));
		screen.audioCache.setTargetPath(FIRST, "first.mp3");
		screen.audioCache.setDownloaded(FIRST, true);
		screen.audioCache.setStatus(FIRST, CacheStatus.DOWNLOADED);
		click(R.id.play);
		assertEquals(DataSource.toDataSource(file.getPath()), source());
		assertEquals("Playing", text(R.id.status_text));
		// At 10 s the first track ends, the service moves on to the local second track, and the
		// screen follows to its title.
		idle(10000);
		assertEquals("Title 1", text(R.id.title_text));
		assertEquals(DataSource.toDataSource(local), source());
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		idle(10000);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		assertTrue(service.isPlaying());
	}

	@Test
	public void pauseBlinksTimeAndPlayResumesThere() throws Exception
	{
		screen = open("p", FIRST);
		click(R.id.play);
		idle(3500);
		click(R.id.pause);
		assertTrue(service.isPaused());
		int position = service.getCurrentPosition();
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// The blink timer toggles every 500 ms: the time is invisible after the first half second
		// and visible after the next.
		idle(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		idle(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(position, service.getCurrentPosition(), 50);
		assertEquals("Streaming", text(R.id.status_text));
	}

	@Test
	public void playerStopsTheEpisodeItLeaves() throws Exception
	{
		screen = open("p", FIRST, SECOND);
		click(R.id.play);
		// After 10 s the player has left the first track, so showing that track again gives an
		// empty status.
		idle(10000);
		show(0);
		assertEquals("", text(R.id.status_text));
		// In DOWNLOAD mode with the network down, play cannot start: the service must stay stopped
		// and post no notification with id 3.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		controller.pause().stop().start().resume();
		host.run();
		host.network(false);
		click(R.id.play);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(null, shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
		show(1);
		assertEquals("", text(R.id.status_text));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void rewindAndStopReturnToStart() throws Exception
	{
		screen = open("p", FIRST);
		click(R.id.play);
		idle(3000);
		menu(R.id.rewind);
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, seekBar().getProgress());
		assertTrue(service.isPlaying());
		idle(2000);
		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(0, seekBar().getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void seekBarSeeksAndCacheKeepsPosition() throws Exception
	{
		screen = open("p", FIRST);
		click(R.id.play);
		// Letting go at 6000 ms seeks the player and also stores 6000 as the cache's progress for
		// the address.
		seek(6000);
		assertEquals(6000, screen.audioCache.getProgress(FIRST));
		idle(2000);
		// Two more seconds of playback land at 8000 ms, shown as 0:08.
		assertEquals(8000, service.getCurrentPosition(), 50);
		assertEquals("0:08", text(R.id.time_current));
	}

	@Test
	public void gotoCurrentTrackShowsPlayingEpisode() throws Exception
	{
		screen = open("p", FIRST, SECOND);
		click(R.id.play);
		show(1);
		assertEquals("Title 1", text(R.id.title_text));
		menu(R.id.goto_current_track);
		assertEquals("Title 0", text(R.id.title_text));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void mediaErrorShowsError() throws Exception
	{
		screen = open("p", FIRST);
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
		// The error is scheduled 1 s into the media, so idling 2 s passes it.
		info.scheduleErrorAtOffset(1000, 1, 0);
		media(FIRST, info);
		click(R.id.play);
		idle(2000);
		assertEquals("Error", text(R.id.status_text));
	}

	@Test
	public void stateOfAnotherPlayerOrTrackShowsStoppedLook() throws Exception
	{
		screen = open("p", FIRST);
		click(R.id.play);
		idle(3000);
		click(R.id.pause);
		// Playing the same address through SoundboardService must give the paused screen the
		// stopped look: progress 0 and a steady time instead of a blinking one.
		host.app.startService(new Intent("com.examplepublisher.jan.app.soundboard.action.URL", Uri.parse(FIRST), host.app,
				SoundboardService.class));
		host.run();
		assertEquals(0, seekBar().getProgress());
		idle(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		idle(3000);
		click(R.id.pause);
		click(R.id.play);
		// A second screen on another playlist starts playing; the first screen, kept aside, must
		// then show the stopped look as well.
		Podcast16569_Episode shown = screen;
		screen = open("q", SECOND);
		click(R.id.play);
		screen = shown;
		assertEquals(0, seekBar().getProgress());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void pauseAndRewindActOnlyOnPlayingTrack() throws Exception
	{
		screen = open("p", FIRST, SECOND);
		click(R.id.play);
		seek(6000);
		show(1);
		// Context item 16, chosen while the second track is shown, leaves the first track playing.
		screen.onContextItemSelected(new RoboMenuItem(16));
		host.run();
		assertTrue(service.isPlaying());
		// Rewinding from the second track's screen still puts the playing first track and its
		// stored progress at 0.
		menu(R.id.rewind);
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, screen.audioCache.getProgress(FIRST));
	}
}

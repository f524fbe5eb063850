/*
 * A started and bound Service owns one reusable AudioPlayer. Start intents carry commands, and
 * bound clients supply the playlist and read state. Play picks a track, sources it from the cache
 * file when AudioCacheService says it is downloaded, and prepares it asynchronously. onPrepared,
 * onCompletion and onError then advance the state machine. setPlaybackState is the single point
 * that records state, mirrors Playing and Stopped into the cache status, and broadcasts
 * STATE_CHANGED. The notification follows start, pause and end.
 */
package com.welreren.jan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist that a bound client hands it, or a URL, with a MediaPlayer.
 * Commands arrive as intents; every state change goes out as STATE_CHANGED. A track that the
 * audio cache holds plays from its downloaded file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, ServiceConnection
{
	/**
	 * A sentinel compared by reference: while it is current, no cache status is written, and
	 * getCurrentItem still returns non-null.
	 */
	private static final AudioItem NO_ITEM = new AudioItem("", "", null, null, 0, null, null, null);

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper audioFocusHelper;
	private Playlist playlist;
	/**
	 * -1 means no playlist track is playing, as after playUrl or before any play; skip then stops
	 * instead of advancing.
	 */
	private int currentTrackIndex = -1;
	private AudioItem currentItem = NO_ITEM;
	/**
	 * Kept across calls and echoed in every STATE_CHANGED, so clients can tell which player type
	 * the state belongs to.
	 */
	private int playerType;
	/**
	 * Milliseconds to seek to once the current prepare completes; 0 means start from the
	 * beginning.
	 */
	private int seekOnLoad;
	/**
	 * When false, prepared media is held as Paused until playIfPaused starts it.
	 */
	private boolean playOnLoad = true;
	/**
	 * True only for a remote item that is not downloaded; a local or cached item plays from a file
	 * or path and is not streaming.
	 */
	private boolean streaming;
	private boolean downloaded;
	/**
	 * Null until the cache service binding completes, so tracks played before that always use
	 * their uri and write no cache status.
	 */
	private AudioCacheService audioCache;

	@Override
	public void onCreate()
	{
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this);
		// The service binds with itself as the ServiceConnection, so the cache arrives through
		// onServiceConnected below.
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			// The player is released and dropped before the notification is removed and the cache
			// service is unbound.
			player.release();
			player = null;
		}
		onPlaybackEnd();
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder per bind; clients reach this service through PlaybackBinder.getService.
		return new PlaybackBinder(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		audioCache = (AudioCacheService)((PlaybackBinder)binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		audioCache = null;
	}

	@Override
	public int onStartCommand(Intent caller, int flags, int startid)
	{
		// A null intent or an unrecognised action is ignored.
		if (caller != null)
		{
			String action = caller.getAction();
			if (getPlayAction().equals(action))
				startPlayback(caller);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getStopAction().equals(action))
				stop();
			else if (getSkipAction().equals(action))
				skip();
			else if (getRewindAction().equals(action))
				rewind();
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless start intents are still pending.
		return START_NOT_STICKY;
	}

	// Actions

	public String getPlayAction()
	{
		return "com.example.audioplayer.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.example.audioplayer.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.example.audioplayer.audio.action.STOP";
	}

	public String getSkipAction()
	{
		return "com.example.audioplayer.audio.action.SKIP";
	}

	public String getRewindAction()
	{
		return "com.example.audioplayer.audio.action.REWIND";
	}

	// Commands

	/**
	 * Plays TRACK_INDEX (the current track when absent) of the playlist from SEEK_TO. Without a
	 * playlist or with an index outside it, ERROR goes out.
	 */
	void startPlayback(Intent caller)
	{
		// Without TRACK_INDEX the current index is used, so a bare play intent restarts the
		// current track from SEEK_TO, or 0.
		int index = caller.getIntExtra("com.example.audioplayer.extra.TRACK_INDEX", currentTrackIndex);
		// PLAYER_TYPE is optional and keeps the previous value when absent.
		playerType = caller.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", playerType);
		if (playlist == null || !playlist.isValidIndex(index))
		{
			broadcastError();
			return;
		}
		playTrack(index, caller.getIntExtra("com.example.audioplayer.extra.SEEK_TO", 0));
	}

	private void playTrack(int index, int seekTo)
	{
		// The outgoing item is marked STOPPED first, so a track switch does not leave it shown as
		// playing.
		if (playbackState != PlaybackState.Stopped && audioCache != null && currentItem != NO_ITEM)
			audioCache.setStatus(currentItem.getUri(), CacheStatus.STOPPED);
		currentTrackIndex = index;
		// The playlist's own current index is kept in step with currentTrackIndex.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		String uri = currentItem.getUri();
		// Example: a remote item that the cache marks downloaded plays from getFilePath and is not
		// streaming; the same item before the cache is bound streams from its uri.
		downloaded = audioCache != null && audioCache.isCached(uri);
		streaming = !downloaded && currentItem.isRemote();
		prepare(downloaded ? audioCache.getFilePath(uri) : uri, seekTo);
	}

	/**
	 * Plays the URL that the intent carries as its data, outside the playlist.
	 */
	void playUrl(Intent caller)
	{
		String url = caller.getDataString();
		if (url != null)
		{
			currentTrackIndex = -1;
			// A throwaway remote item whose title is the URL, so the notification and broadcasts
			// show the URL.
			currentItem = new AudioItem(url, url, null, null, 0, null, null, AudioItem.TYPE_REMOTE);
			downloaded = false;
			streaming = true;
			prepare(url, 0);
		}
	}

	private void prepare(String source, int seekTo)
	{
		// Focus is requested before every prepare, but a refusal does not stop playback.
		gainAudioFocus();
		// Stored before prepareAsync, because onPrepared reads it once loading finishes.
		seekOnLoad = seekTo;
		if (player == null)
		{
			player = new AudioPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else
		{
			// Resetting a reused player clears its prepared flag and old source; setDataSource
			// needs this before a new source.
			player.reset();
		}
		try
		{
			player.setDataSource(source);
			// Preparing is broadcast before prepareAsync, so clients see it before onPrepared can
			// move to Playing or Paused.
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			player.reset();
			setPlaybackState(PlaybackState.Stopped);
			broadcastError();
		}
	}

	void pause(boolean updateNotification)
	{
		// Only a playing player pauses; a call while Preparing, Paused or Stopped does nothing.
		if (playbackState == PlaybackState.Playing)
		{
			player.pause();
			// The position goes out before the Paused state, so receivers can store where playback
			// stopped.
			broadcastPosition(player.getCurrentPosition());
			setPlaybackState(PlaybackState.Paused);
			if (updateNotification)
				onPlaybackPause();
		}
	}

	void pauseIfPlaying()
	{
		pause(true);
	}

	void playIfPaused(Intent caller)
	{
		// Only a paused player resumes; the intent's extras are not read.
		if (playbackState == PlaybackState.Paused)
		{
			startMediaPlayer();
			setPlaybackState(PlaybackState.Playing);
			onPlaybackResume();
		}
	}

	/**
	 * Moves on to the next track of the playlist, announced as TRACK_CHANGED; after the last one,
	 * playback stops.
	 */
	void skip()
	{
		// Example: with three tracks and index 2, index 3 is not valid, so the last track's
		// completion ends in stop.
		if (playlist != null && currentTrackIndex != -1 && playlist.isValidIndex(currentTrackIndex + 1))
		{
			// TRACK_CHANGED goes out before playTrack broadcasts Preparing, so receivers know the
			// new index first.
			Intent intent = new Intent("com.example.audioplayer.broadcast.TRACK_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", currentTrackIndex + 1);
			sendBroadcast(intent);
			playTrack(currentTrackIndex + 1, 0);
		}
		else
			stop();
	}

	void stop()
	{
		// reset rather than release: the player object stays for the next prepare.
		if (player != null)
			player.reset();
		setPlaybackState(PlaybackState.Stopped);
		onPlaybackEnd();
	}

	void rewind()
	{
		seekTo(0);
	}

	/**
	 * Seeks prepared media and sends the position out as POSITION_CHANGED.
	 */
	public void seekTo(int position)
	{
		// supports is true only for prepared media, so a seek during Preparing or before any play
		// is dropped rather than deferred.
		if (player != null && player.supports(PlayerFeature.SEEK_TO))
		{
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	private void broadcastPosition(int position)
	{
		Intent intent = new Intent("com.example.audioplayer.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FILE", currentItem.getUri());
		intent.putExtra("com.example.audioplayer.extra.SEEK_POSITION", position);
		sendBroadcast(intent);
	}

	/**
	 * Drops the loaded media, so the next play loads its track again. Dropping media that was
	 * playing or paused is announced as a stop.
	 */
	public void reset()
	{
		// Playing or paused media goes through stop, which broadcasts Stopped and removes the
		// notification. Otherwise the player is reset quietly and no state change is broadcast.
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
			stop();
		else if (player != null)
			player.reset();
		playbackState = PlaybackState.Stopped;
	}

	// Player callbacks

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Example: SEEK_TO 30000 seeks to the 30 second mark before start; 0 skips the seek.
		if (seekOnLoad > 0)
			player.seekTo(seekOnLoad);
		if (playOnLoad)
		{
			// State and notification are set before start, so clients and the cache see Playing as
			// the sound begins.
			setPlaybackState(PlaybackState.Playing);
			onPlaybackStart();
			startMediaPlayer();
		}
		else
		{
			// The media stays loaded and positioned, so playIfPaused can start it without
			// preparing again.
			setPlaybackState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Completion always advances, so a playlist plays through and then stops after its last
		// track.
		skip();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and skip to the next track.
		stop();
		broadcastError();
		return true;
	}

	void startMediaPlayer()
	{
		player.start();
	}

	void gainAudioFocus()
	{
		// Asks only when not already Focused; AudioFocusHelper resets focusState on loss, which
		// makes the next call ask again.
		if (focusState != FocusState.Focused && audioFocusHelper != null)
		{
			if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
			{
				focusState = FocusState.Focused;
			}
		}
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		// The screen shows the cache's status of a playing or stopped item, so it must not keep
		// an earlier one (Paused after a resume, Playing after a stop).
		if (audioCache != null && currentItem != NO_ITEM
				&& (state == PlaybackState.Playing || state == PlaybackState.Stopped))
			audioCache.setStatus(currentItem.getUri(), state == PlaybackState.Stopped ? CacheStatus.STOPPED
					: streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
		// Every state change goes out with the state's name, the player type and the current item
		// parcelled, whatever the new state is.
		Intent intent = new Intent("com.example.audioplayer.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.STATE", state.name());
		intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", playerType);
		intent.putExtra("com.example.audioplayer.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	private void broadcastError()
	{
		// Carries no details; receivers only learn that the last command failed.
		Intent intent = new Intent("com.example.audioplayer.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	// Notification and playback hooks

	/**
	 * Shows the ongoing playback notification with the given text.
	 */
	void showNotification(String text)
	{
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8.0 (API level 26) and later require a channel id on the builder; the channel is
		// low importance, so updates make no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "playback");
		}
		else
			builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_stat_playing)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		// The same id is used on every call, so each call replaces the earlier notification, and
		// onPlaybackEnd cancels it.
		manager.notify(getNotificationId(), builder.build());
	}

	protected void updateNotificationTitle(String title)
	{
		showNotification(title);
	}

	protected void updateNotificationProgress(String title, long progress)
	{
		// Progress is narrowed to int before FormatUtils.formatTime formats it.
		showNotification(title + " (" + FormatUtils.formatTime((int)progress) + ")");
	}

	int getNotificationId()
	{
		return 3;
	}

	int getAlternateNotificationId()
	{
		return 4;
	}

	protected void onPlaybackStart()
	{
		showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}

	protected void onPlaybackResume()
	{
		// A resume shows the same playing text as a fresh start.
		onPlaybackStart();
	}

	protected void onPlaybackPause()
	{
		// While paused, the notification keeps only the title without the playing suffix.
		updateNotificationTitle(getTrackTitle());
	}

	protected void onPlaybackEnd()
	{
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
	}

	// State for clients

	String getTrackTitle()
	{
		// "" for the empty item and the URL itself after playUrl.
		return currentItem.getTitle();
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		// Replacing the playlist leaves currentTrackIndex unchanged, so it must still fit the new
		// list.
		this.playlist = playlist;
	}

	public int getCurrentTrackIndex()
	{
		return currentTrackIndex;
	}

	/**
	 * The item last played, or an empty item before any; never null.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean isMediaReady()
	{
		// Duration and position read 0 until media is prepared, so callers never query an
		// unprepared player.
		return player != null && player.isPrepared();
	}

	public int getDuration()
	{
		return isMediaReady() ? player.getDuration() : 0;
	}

	public int getCurrentPosition()
	{
		return isMediaReady() ? player.getCurrentPosition() : 0;
	}

	public void setPlayOnLoad(boolean playOnLoad)
	{
		// Takes effect at the next onPrepared; media that is already prepared is not affected.
		this.playOnLoad = playOnLoad;
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}
}

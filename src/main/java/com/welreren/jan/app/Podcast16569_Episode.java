/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching.
 * onStart fetches the playlist, loads the track chosen by saved state or the launching intent,
 * binds the audio and cache services and registers broadcast receivers; onStop saves the cache,
 * unbinds and unregisters. loadTrack fills the title, date, description, time and seek bar views,
 * then maps the service's playback state onto the buttons, status text and progress timer. Play,
 * download, cancel, delete, rewind and stop come from the options menu, a context menu on the play
 * controls and click listeners. They act through the bound services when present, or by starting
 * the services with intents.
 */
package com.welreren.jan.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast16569_Episode extends SherlockActivity {

	/**
	 * Name of the file the cache service is asked to save its state to in onStop, either directly
	 * or through a SAVE_CACHE intent.
	 */
	private static final String PODCAST_CACHE_FILENAME = "Podcast16569_cache.dat";

	Playlist playlist;

	/**
	 * Gates the download entries of the context menu and every cache entry in
	 * onPrepareOptionsMenu; when false those stay hidden.
	 */
	private static boolean showCacheOptions = true;

	/**
	 * Stays -1 until onCreate resolves the action bar section; a negative result keeps the app
	 * name as the title.
	 */
	int sectionIndex = -1;
	/**
	 * Index of the shown item in playlist, or -1 when none is loaded. loadTrack sets it only after
	 * the item lookup succeeds, and it is saved under "Track" across recreation.
	 */
	int trackIndex = -1;

	private boolean shareEnabled = false;

	private static ThemeHelper themeHelper = new ThemeHelper();

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	ProgressBar downloadProgress;

	/**
	 * Replaced in onStart by the preference default; the context menu Play entry uses it, while
	 * the Stream entry always passes STREAM.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * onStop unbinds only when this is set, then clears audioService.
	 */
	boolean serviceBound;

	/**
	 * Set when bindService is requested; together with serviceBound it keeps onStart from binding
	 * twice while a connection is pending. onStop clears both.
	 */
	private boolean serviceBinding;

	AudioService audioService;

	boolean cacheServiceBound;

	/**
	 * Same role as serviceBinding, for the cache service connection.
	 */
	private boolean cacheServiceBinding;

	/**
	 * Null whenever the cache service is not bound; each cache action checks it, and most then
	 * send an intent to AudioCacheService or do nothing.
	 */
	AudioCacheService audioCache;

	boolean cacheLoaded;

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	final Handler handler = new Handler();

	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);
	private EpisodeAudioServiceReceiver audioServiceReceiver;
	private EpisodeFileDownloaderReceiver fileDownloaderReceiver;
	private EpisodeAudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * startProgressTimer posts its callback on the timer's own handler after intervalMs; the
	 * running flag stops a second post.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(
			new ProgressTimerCallback(this));

	/**
	 * Posted on the seek bar one second after setupSeekBar finds the service playing this track.
	 */
	Runnable progressRunnable = new ProgressRunnable(this);

	/**
	 * Looks the seek bar up lazily, because onStop nulls the field and it must be found again
	 * after the next start.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers a real cache status over the caller's default. With no bound cache or a NONE status
	 * the default comes back, so resolveCacheStatus(uri, PLAYING) gives PLAYING for an unknown uri
	 * but DOWNLOADING for a file the cache is fetching.
	 */
	final CacheStatus resolveCacheStatus(String uri, CacheStatus defaultCacheStatus) {
		CacheStatus cacheStatus = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
		if (cacheStatus == CacheStatus.NONE) {
			cacheStatus = defaultCacheStatus;
		}
		return cacheStatus;
	}

	/**
	 * Shows the item at trackIndex and syncs all controls to it. With no playlist or no item
	 * there, the screen and this.trackIndex stay as they were.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		this.trackIndex = trackIndex;

		String title = item.getTitle();
		String description = item.getDescription();
		String publishedDate = "";
		if (item.getPublishedDate() != null
				&& item.getPublishedDate().length() > 0) {
			Date date = DateParser.parse(item.getPublishedDate());
			Date now = new Date();
			if (date != null) {
				// Gives an abbreviated relative span with one-minute resolution. A date
				// the parser cannot read is shown as its raw string.
				publishedDate = DateUtils.getRelativeTimeSpanString(
						date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				publishedDate = item.getPublishedDate();
			}
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		// The position line is 1-based: trackIndex 0 in a 12-item playlist formats x_of_y with 1
		// and 12. Without a valid index the line is hidden.
		if (trackIndex != -1 && playlist != null) {
			String track = getString(R.string.x_of_y, trackIndex + 1,
					playlist.getSize());
			if (trackText != null) {
				trackText.setText(track);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (publishedDate != null && publishedDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(publishedDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			} else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		// Cache status and stored progress are applied first, so the live service state handled
		// below can overwrite them.
		updateCacheStatus(item.getUri());
		updateProgress(item.getUri());
		// A non-positive duration leaves the total time and seek bar max as they were; otherwise a
		// duration of 90 sets the max to 90000.
		if (item.getDuration() > 0) {
			setTimeTotal(FormatUtils.formatDuration(item.getDuration()));
			if (getSeekBar() != null)
				seekBar.setMax(item.getDuration() * 1000);
		}
		// Menu visibility depends on the new trackIndex, so it is refreshed only after the index
		// is set.
		updateGotoMenuItem();
		updateCacheMenuItems();
		// Same state mapping as applyPlaybackState, and the two must stay in step: Playing
		// re-reads the position from the service, Paused starts the progress timer, Stopped zeroes
		// the bar, and Preparing shows the buffering text only for a remote item the cache does
		// not hold.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing) {
				setupSeekBar();
				stopProgressTimer();
				setStatusText(resolveCacheStatus(getCurrentUri(),
						CacheStatus.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				startProgressTimer();
				setStatusText(CacheStatus.PAUSED);
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgressBar();
				stopProgressTimer();
				setStatusText(resolveCacheStatus(getCurrentUri(),
						CacheStatus.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				stopProgressTimer();
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(this.trackIndex);
					if (playItem != null && playItem.isRemote()) {
						if (audioCache == null
								|| !audioCache.isCached(playItem.getUri())) {
							setStatusTextDirect(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Always re-finds the seek bar. It takes position and length from the service only when the
	 * media is ready and the service holds this playlist at this track; otherwise it shows the
	 * progress stored in the cache. The listener and buttons are reset on each call, and nothing
	 * happens without a bound service.
	 */
	final void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrackPlaying = (playlist != null
					&& playlist.matches(audioService.getPlaylist()) && audioService
					.getCurrentTrackIndex() == trackIndex);
			if (audioService.isMediaReady() && currentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				// A non-positive position is shown as 0:00 rather than formatted.
				if (position > 0) {
					seekBar.setProgress(position);
					setTimeCurrent(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
				// position is reused here to hold the duration.
				position = audioService.getDuration();
				if (position > 0) {
					setTimeTotal(FormatUtils.formatTime(position));
				} else {
					setTimeTotal("0:00");
				}
				if (audioService.isPlaying()) {
					// The periodic position update starts only while audio is actually playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
				}
				if (audioCache != null && track != null) {
					// The progress stored for this uri is the position to show.
					int position = audioCache.getProgress(track.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setTimeCurrent(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			// The pause button appears only when the service is playing this very track, not some
			// other item.
			updatePlayButtons(audioService.isPlaying()
					&& currentTrackPlaying);
		}
	}

	/**
	 * startService delivers the intent and keeps the service running past unbinding. Binding is
	 * requested only when not yet bound; once bound, the seek bar is refreshed at once because no
	 * new bind is made.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Idempotent: a running timer is not posted again, so repeated Paused states do not stack
	 * callbacks.
	 */
	final void startProgressTimer() {
		if (progressTimer != null) {
			ProgressTimer timer = progressTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.callback, timer.intervalMs);
				timer.running = true;
			}
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up by setTimeCurrent; otherwise it
	 * removes the pending callback and makes the current time visible again.
	 */
	final void stopProgressTimer() {
		if (progressTimer != null && currentTimeText != null) {
			ProgressTimer timer = progressTimer;
			timer.handler.removeCallbacks(timer.callback);
			timer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play and pause share one slot: one is visible and the other gone, and a click on the
	 * surrounding buttons view goes to the listener matching the visible one.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no track. The receivers require a
	 * non-empty uri, so that value never matches a broadcast.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Pauses only when the service holds this playlist at the shown track, so a pause from this
	 * screen cannot halt another episode. The cache status is set to PAUSED before the PAUSE
	 * intent is sent.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) &&
				audioService.getCurrentTrackIndex() == trackIndex) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.example.audioplayer.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	final void updateCacheStatus(String uri) {
		if (audioCache != null) {
			setStatusText(audioCache.getStatus(uri));
		}
	}

	/**
	 * Only a positive stored position moves the bar; 0 keeps whatever is shown.
	 */
	final void updateProgress(String uri) {
		if (audioCache != null) {
			int position = audioCache.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setTimeCurrent(FormatUtils.formatTime(position));
			}
		}
	}

	/**
	 * Shows Go to current track when the service is on this playlist and the playlist's current
	 * index differs from the shown track; the menu is invalidated only when the visibility
	 * actually flips.
	 */
	final void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem
					.isVisible();
			boolean playable = (audioService != null && trackIndex != -1 && isServiceOnThisPlaylist());
			boolean showingCurrentTrack = playlist != null ? playlist.getCurrentIndex() == trackIndex : false;
			boolean showMenuItem;
			if (playable && !showingCurrentTrack) {
				showMenuItem = true;
			} else {
				showMenuItem = false;
			}
			if (visible != showMenuItem) {
				gotoCurrentTrackItem.setVisible(showMenuItem);
				this.invalidateOptionsMenu();
			}
		}
	}

	final void setTimeCurrent(String value) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(value);
		}
	}

	private void setTimeTotal(String value) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(value);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility from cache state and invalidates the menu
	 * once if any item changed. Example: an uncached remote item whose status is DOWNLOADING shows
	 * Cancel but not Download, because canDownload rejects DOWNLOADING; once cached, only Delete
	 * remains.
	 */
	final void updateCacheMenuItems() {
		boolean invalidateMenu = false;
		if (audioCache != null && playlist != null) {
			final String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = item != null && item.isRemote()
					&& !audioCache.isCached(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean showMenuItem = cacheable && canDownload(uri);
				if (visible != showMenuItem) {
					downloadItem.setVisible(showMenuItem);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean showMenuItem = cacheable
						&& audioCache != null
						&& audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (visible != showMenuItem) {
					cancelDownloadItem.setVisible(showMenuItem);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean showMenuItem = item != null && item.isRemote() && audioCache.isCached(getCurrentUri());
				if (visible != showMenuItem) {
					deleteItem.setVisible(showMenuItem);
					invalidateMenu = true;
				}
			}
		} else {
			// Without a cache or a playlist, every cache entry is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		if (invalidateMenu) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Used on Stopped: zeroes the bar and the current time but leaves the max and total time.
	 */
	final void resetProgressBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	// Accessors used by the broadcast receivers and listeners of this activity

	static void changeTrack(Podcast16569_Episode episode, int index) {
		episode.loadTrack(index);
	}

	/**
	 * Progress equal to or above max hides the bar, so 100 of 100 hides it, and so does 0 of 0.
	 */
	static void showDownloadProgress(Podcast16569_Episode episode, int progress, int max) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE
					: View.GONE);
		}
	}

	static void startPlayer(Podcast16569_Episode episode, Intent intent) {
		episode.startPlayerService(intent);
	}

	static void applyPlaybackState(Podcast16569_Episode episode, PlaybackState playbackState) {
		episode.updatePlayButtons(playbackState == PlaybackState.Playing);
		if (playbackState == PlaybackState.Playing) {
			episode.setupSeekBar();
			episode.stopProgressTimer();
			episode.setStatusText(episode.resolveCacheStatus(
					episode.getCurrentUri(), CacheStatus.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			episode.startProgressTimer();
			episode.setStatusText(CacheStatus.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			episode.resetProgressBar();
			episode.stopProgressTimer();
			episode.setStatusText(episode.resolveCacheStatus(
					episode.getCurrentUri(), CacheStatus.STOPPED));
		} else if (playbackState == PlaybackState.Preparing) {
			episode.stopProgressTimer();
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null && item.isRemote()) {
					if (episode.audioCache == null
							|| !episode.audioCache.isCached(item.getUri())) {
						episode.setStatusTextDirect(episode.getString(R.string.buffering));
					}
				}
			}
		}
	}

	static void showCacheStatus(Podcast16569_Episode episode, CacheStatus status) {
		episode.setStatusText(status);
	}

	static void playWithMode(Podcast16569_Episode episode, PlayMode mode) {
		episode.play(mode);
	}

	/**
	 * Stores status for uri and, when the audio service is bound, its current position with it;
	 * without a service, or for a position of -1, only the status is written. Does nothing without
	 * a uri, cache and playlist.
	 */
	static void saveCacheStatus(Podcast16569_Episode episode, String uri, CacheStatus status) {
		if (uri != null && episode.audioCache != null && episode.playlist != null) {
			int seekPosition = episode.audioService != null ? episode.audioService
					.getCurrentPosition() : -1;
			if (seekPosition != -1) {
				episode.audioCache.setStateAndProgress(uri, seekPosition, status);
			} else {
				episode.audioCache.setStatus(uri, status);
			}
		}
	}

	static void hideDownloadProgress(Podcast16569_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	static void showPlayButton(Podcast16569_Episode episode) {
		episode.updatePlayButtons(false);
	}

	/**
	 * STOPPED and READY clear the status line instead of showing their text; every other status
	 * shows its display text.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Used for text that has no CacheStatus, such as the buffering message.
	 */
	final void setStatusTextDirect(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Decides how to start the shown track. Local or disabled items and cached remote items play
	 * at once; uncached remote items stream in STREAM mode, or otherwise are queued for download
	 * with the same flags as the Download and play entry. Stream-only and non-remote items stop
	 * here. Each play path saves the seek bar position as the item's progress and sends it as
	 * SEEK_TO.
	 */
	private void play(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service gets this playlist and is reset with play-on-load set before the PLAY
		// intent, so the loaded track starts by itself.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setPlayOnLoad(true);
		}

		AudioItem loadItem = playlist.getItem(trackIndex);

		if (loadItem == null) {
			return;
		}

		// PLAYER_TYPE carries the same value that onStart uses when binding.
		if (loadItem.isLocal() || loadItem.isDisabled()) {
			Intent intent = new Intent("com.example.audioplayer.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 2);
			final int seekPosition = getSeekPosition();
			intent.putExtra("com.example.audioplayer.extra.SEEK_TO", seekPosition);
			if (audioCache != null) {
				audioCache.setProgress(loadItem.getUri(), seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startPlayerService(intent);
			return;
		}

		if (loadItem.isStreamOnly()) {
			return;
		}

		if (!loadItem.isRemote()) {
			return;
		}

		if (audioCache != null) {
			if (audioCache.isCached(loadItem.getUri())) {
				Intent intent = new Intent("com.example.audioplayer.audio.action.PLAY",
						null, getApplicationContext(),
						AudioService.class);
				intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE",
						2);
				final int position = getSeekPosition();
				intent.putExtra("com.example.audioplayer.extra.SEEK_TO",
						position);
				audioCache.setProgress(loadItem.getUri(),
						position);
				// Even for a cached file, STREAMING is shown when the service is already streaming
				// this same uri.
				if (audioService != null
						&& isCurrentFile(audioService.getCurrentItem()
								.getUri())
						&& audioService.isStreaming()) {
					setStatusText(CacheStatus.STREAMING);
				} else {
					setStatusText(CacheStatus.PLAYING);
				}
				startPlayerService(intent);
				return;
			}
			else {
				if (mode == PlayMode.STREAM) {
					// Resume/seek position is specified here to play stream from current position
					Intent intent = new Intent("com.example.audioplayer.audio.action.PLAY",
							null, getApplicationContext(),
							AudioService.class);
					intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE",
							2);
					final int position = getSeekPosition();
					intent.putExtra("com.example.audioplayer.extra.SEEK_TO",
							position);
					audioCache.setProgress(loadItem.getUri(),
							position);
					// Mirror of the cached case: a file the service reports as downloaded shows
					// PLAYING, anything else STREAMING.
					if (audioService != null
							&& isCurrentFile(audioService.getCurrentItem()
									.getUri())
							&& audioService.isDownloaded()) {
						setStatusText(CacheStatus.PLAYING);
					} else {
						setStatusText(CacheStatus.STREAMING);
					}
					startPlayerService(intent);
					return;
				} else {
					// When canDownload is false (already queued, downloading, downloaded or
					// playing) this mode does nothing and leaves the method.
					if (canDownload(loadItem.getUri())) {
						final String localUri = loadItem.getUri();
						if (localUri != null && localUri.length() > 0) {
							// The seek position is recorded before the download starts; missing
							// storage or a false result from startDownload is reported with a
							// toast.
							if (NetworkUtil.isStorageAvailable()) {
								audioCache.setProgress(loadItem.getUri(),
										getSeekPosition());
								boolean downloading = audioCache.startDownload(localUri,
										false, true);
								if (!downloading) {
									Toast.makeText(
											Podcast16569_Episode.this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Podcast16569_Episode.this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
						return;
					}
				}
			}
		} else {
			Toast.makeText(Podcast16569_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty uris never match, so the empty string from getCurrentUri with no track never
	 * counts as current.
	 */
	final boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * True for QUEUED or DOWNLOADING; decides whether Cancel download is offered.
	 */
	private boolean isQueued(String uri) {
		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(uri);
			return cacheStatus == CacheStatus.QUEUED
					|| cacheStatus == CacheStatus.DOWNLOADING;
		}
		return false;
	}

	private boolean isServiceOnThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Like isServiceOnThisPlaylist but also needs the service's current index to equal trackIndex;
	 * both are false with no service or playlist.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.getCurrentTrackIndex() == trackIndex;
	}

	/**
	 * Refuses a new download when the uri is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, or when
	 * no cache is bound; any other status, NONE included, allows it.
	 */
	private boolean canDownload(String uri) {
		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(uri);
			if (cacheStatus == CacheStatus.QUEUED
					|| cacheStatus == CacheStatus.DOWNLOADING
					|| cacheStatus == CacheStatus.DOWNLOADED
					|| cacheStatus == CacheStatus.PLAYING) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	@Override
	public void onBackPressed() {
		LifecycleLogger.logBackPressed(this);
		// Only logs and finishes; no stop is sent to the audio service here.
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		Intent intent;

		// Ids 11 to 19 are the ones onCreateContextMenu adds, and each acts on the track shown.
		switch (item.getItemId()) {
		// Rewind seeks the service to 0 and clears the stored progress of the playlist's current
		// item, but moves the bar only when this screen shows the playing track.
		case 18:
			if (isServiceOnThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem playItem = playlist.getCurrentItem();
					if (playItem != null) {
						audioCache.setProgress(
								playItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			break;

		// Play uses the mode read from preferences in onStart; id 14 forces streaming.
		case 15:
			play(playMode);
			break;

		case 14:
			play(PlayMode.STREAM);
			break;

		// Download and play: the bound cache gets true as the third flag, or a DOWNLOAD intent
		// with AUTOPLAY true is sent when the cache is not bound. Id 12 does the same without
		// autoplay.
		case 11:
			if (audioCache != null) {
				audioCache.startDownload(getCurrentUri(), false, true);
			} else {
				intent = new Intent(
						"com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra(
						"com.example.audioplayer.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.example.audioplayer.extra.AUTOPLAY",
						true);
				startService(intent);
			}
			break;

		case 12:
			if (audioCache != null) {
				audioCache.startDownload(getCurrentUri(), false,
						false);
			} else {
				intent = new Intent(
						"com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.example.audioplayer.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.example.audioplayer.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			break;

		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;

		// Pause needs the shown track to be the one playing; stop only needs the service on this
		// playlist.
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;

		case 17:
			if (isServiceOnThisPlaylist()) {
				intent = new Intent(
						"com.example.audioplayer.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		// Delete sends a DELETE intent instead when the cache is not bound.
		case 19:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent(
						"com.example.audioplayer.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.example.audioplayer.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
			}
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Builds the screen: layout, status colour, play and pause listeners with their context menus,
	 * action bar and background. onStart then loads the track index restored here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast16569);

		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				String color = "#bebebe";
				String parsedColor;
				// Short forms are expanded digit by digit, so "#abc" becomes "#aabbcc"; the
				// seven-character "#bebebe" takes the default branch unchanged.
				if (color.charAt(0) == '#') {
					switch (color.length()) {
					case 4:
					case 5:
						// Expand the short "#rgb" / "#argb" form by doubling each digit
						parsedColor = "#";
						for (int index = 1; index < color.length(); index++) {
							char digit = color.charAt(index);
							parsedColor = parsedColor + digit;
							parsedColor = parsedColor + digit;
						}
						break;
					default:
						parsedColor = color;
						break;
					}
				} else {
					parsedColor = color;
				}
				// Color.parseColor throws IllegalArgumentException for text it cannot read, and
				// the empty catch then keeps the layout's colour.
				statusView.setTextColor(Color.parseColor(parsedColor));
			} catch (IllegalArgumentException e) {
			}
		}

		// Register play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons view opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		// Register pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// sectionIndex starts at -1 in each new instance, so this runs on every create.
		if (sectionIndex == -1) {
			sectionIndex = ActionBarHelper.getSectionIndex(this, "com.welreren.jan.app.Podcast16569");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyActionBarStyle(actionBar, true, themeHelper.getThemeResource(this, "classic"));
			if (sectionIndex >= 0) {
				ActionBarHelper.setActionBarTitle(actionBar, ActionBarHelper.getSectionTitle(this, sectionIndex));
			} else {
				ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		// Setup background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage,
					getResources(), R.drawable.podcast16569_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(2134061875);
		}

		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState; Bundle.getInt gives 0 when the
			// key is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16569_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		LifecycleLogger.logCreate(this);

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Adds entries from cache and service state; without both a cache and a playlist only the
	 * header is set. Uncached remote items get download, cancel, stream, pause and stop choices;
	 * other items get play, pause and stop. Rewind and delete can be added in either case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean cacheable = item != null && item.isRemote()
						&& !audioCache.isCached(getCurrentUri());
				if (cacheable) {
					if (showCacheOptions && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentUri())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}
					CacheStatus cacheStatus = audioCache
							.getStatus(getCurrentUri());
					// Stream is offered only outside the listed active or downloaded states, so a
					// NONE or QUEUED item shows it.
					if (cacheStatus != CacheStatus.STREAMING
							&& cacheStatus != CacheStatus.DOWNLOADING
							&& cacheStatus != CacheStatus.DOWNLOADED
							&& cacheStatus != CacheStatus.PLAYING
							&& cacheStatus != CacheStatus.PAUSED) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack()) {
						if (audioService.isPlaying()) {
							addMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
						}
					}
					if (isPlayingCurrentTrack()) {
						if (audioService.isPlaying()
								|| audioService.isPaused()) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					}
				} else if (audioService != null) {
					// Play is hidden only while the service is playing this same track.
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack()) {
						if (audioService.isPlaying()) {
							addMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
						}
					}
					if (isPlayingCurrentTrack()) {
						if (audioService.isPlaying()
								|| audioService.isPaused()) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					}
				} else {
					// isPlayingCurrentTrack is false when audioService is null, so the && stops
					// before the dereference and Play is always added.
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Reads the field, which stays null until the seek bar has been looked up; a bar
				// at 0 offers no rewind.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCache.isCached(getCurrentUri())) {
					addMenuItem(menu, 19,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Skips ids already present, so each id appears at most once however many branches add it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Dialog id 0 is built by DialogFactory; other ids go to the platform.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 0: {
			result = DialogFactory.createDialog(this);
			break;
		}
		default: {
			result = super.onCreateDialog(id);
			break;
		}
		}
		return result;
	}

	/**
	 * Inflates the options menu and keeps the four items other methods toggle. With sharing on,
	 * the share text is the track title, an optional bracketed artist, album and date part, then
	 * the uri; title T, artist A, no album and a readable date D give "T (A, D) uri". With sharing
	 * off, the share item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					String share = "";
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null) {
							String artist = shareItem.getArtist();
							String album = shareItem.getAlbum();
							String track = shareItem.getTitle();
							String date = shareItem.getPublishedDate();
							boolean hasArtist = artist != null
									&& artist.length() > 0;
							boolean hasAlbum = album != null
									&& album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							if (hasArtist || hasAlbum || hasDate) {
								track += " (";
								if (hasArtist) {
									track += artist;
									if (hasAlbum)
										track += ", " + album;
									if (hasDate) {
										Date releaseDate = DateParser
												.parse(date);
										if (releaseDate != null) {
											track += ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	releaseDate
																			.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL
																			| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasAlbum) {
									track += album;
									if (hasDate) {
										Date releaseDate = DateParser
												.parse(date);
										if (releaseDate != null) {
											track += ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	releaseDate
																			.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL
																			| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasDate) {
									Date releaseDate = DateParser.parse(date);
									if (releaseDate != null) {
										track += DateUtils
												.formatDateTime(
														this,
														releaseDate.getTime(),
														DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
								track += ")";
							}
							share = track + " " + shareItem.getUri();
						}
					} else {
						share = title;
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
							share));
					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateMenuExtras(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleLogger.logDestroy(this);
		super.onDestroy();
		// Drops the background drawables so the image is not kept referenced after destruction.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * For a reused instance: adopts the manager's current playlist when it has one and shows the
	 * track from TRACK_INDEX; -1 keeps the current track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist updatePlaylist = Podcast16569_PlaylistManager.getCurrentPlaylist();
			if (updatePlaylist != null) {
				playlist = updatePlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(
					Podcast16569_Episode.this,
					PodcastPreferences.class);
			startActivity(intent);
			break;

		// Jumps to the playlist's current index, with a toast when there is none or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		// Same steps as the context menu rewind.
		case R.id.rewind:
			if (isServiceOnThisPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem playItem = playlist.getCurrentItem();
					if (playItem != null) {
						audioCache.setProgress(
								playItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			break;

		case R.id.download:
			if (audioCache != null) {
				audioCache.startDownload(getCurrentUri(), false, false);
			} else {
				intent = new Intent(
						"com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.example.audioplayer.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.example.audioplayer.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			break;

		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;

		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentUri());
			} else {
				intent = new Intent(
						"com.example.audioplayer.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.example.audioplayer.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (isServiceOnThisPlaylist()) {
				intent = new Intent(
						"com.example.audioplayer.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		// ActionBarHelper handles other items first; only those it declines reach the superclass.
		default:
			result = ActionBarHelper.handleMenuItem(this, item);
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
			break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		LifecycleLogger.logPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Sets visibility outright each time the menu is prepared. Go to current track needs the
	 * service on this playlist and a current index that is neither -1 nor the shown track; current
	 * 3 while showing 5 shows it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && playlistIndex != -1
						&& playlistIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (showCacheOptions && audioCache != null && playlist != null) {
			final String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = item != null && item.isRemote()
					&& !audioCache.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(cacheable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				// Here Cancel follows isQueued, so a QUEUED item shows it as well as a DOWNLOADING
				// one.
				cancelDownloadItem.setVisible(cacheable && isQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote()
						&& audioCache.isCached(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LifecycleLogger.logResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist must be fetched before any loadTrack call, and setupSeekBar runs last; it does
	 * nothing until audioService is set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleLogger.logStart(this);

		if (playlist == null) {
			playlist = Podcast16569_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored or previously shown index wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Read again on every start, so a changed preference applies on return to this screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The binding flags keep a second bind from being requested while one is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.example.audioplayer.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.example.audioplayer.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so the next start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.example.audioplayer.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.audioplayer.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new EpisodeAudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new EpisodeFileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new EpisodeAudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		setupSeekBar();
	}

	@Override
	protected void onStop() {
		// Asks the cache to save to PODCAST_CACHE_FILENAME, then unbinds both services, drops
		// their references and unregisters the three receivers.
		super.onStop();

		if (audioCache != null) {
			audioCache.startSaving(PODCAST_CACHE_FILENAME);
		} else {
			Intent intent = new Intent(
					"com.example.audioplayer.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.example.audioplayer.extra.FILENAME",
					PODCAST_CACHE_FILENAME);
			startService(intent);
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These two views are looked up again on next use after the restart.
		statusText = null;
		seekBar = null;

		LifecycleLogger.logStop(this);
	}
}

/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * intent actions. Loading reads a PlaylistCache from a private file and rejects it if it is older
 * than a maximum age. Expanding builds a fuller Playlist from the current one plus four
 * string-array resources, and saving writes a playlist through a PlaylistCache to a private file.
 * A successful load or expand replaces the static current playlist, and every status change is
 * committed to private SharedPreferences so the static helpers can query it. Results go out as
 * broadcasts, and CANCEL is caught in onStartCommand on the main thread so it can flag work that
 * is already running.
 */
package com.welreren.jan.app;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16569_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by callers of the static accessors; written by a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and onDestroy and
	 * broadcastError read it. The fields are volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	private volatile PlaylistCache cache;
	/**
	 * Set by a CANCEL intent and never cleared, so every later intent handled by this instance
	 * sees it.
	 */
	private volatile boolean cancelled;
	
	public Podcast16569_PlaylistManager()
	{
		super("Podcast16569_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist read from filename, or null when loading was cancelled, failed, the
	 * file is missing or the data is stale. Example: with maxAge 86400000 (one day) and a cache
	 * timestamp 25 hours old, timeDiff is 90000000, so the status becomes STALE and null is
	 * returned. A maxAge of zero or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can mark this load cancelled while
		// it runs.
		cache = new PlaylistCache();
		
		if (cache != null)
		{
			try
			{
				// Taken before the read, so time spent loading does not count toward the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				
				// Load the playlist from the cache
				cache.load(this, filename);
				
				// Was loading cancelled or has an error occurred?
				if (cache.isCancelled() || cache.state == TaskState.ERROR)
				{
					playlist = null;
				}
				else
				{
					long timestamp = cache.timestamp;
					long timeDiff = timeNow - timestamp;
					
					// Don't load a playlist older than the specified max age
					if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(cache, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last persisted by setStatus, so it works from any context without a running
	 * instance. Returns UNKNOWN if nothing has been stored, and turns a stored name back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.examplepublisher.jan.app.Podcast16569.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			String prefStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(prefStatus);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED. If an argument is
	 * null or empty, or writing throws, it sets ERROR_SAVING and broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Replace the cached playlist
			setStatus(PlaylistStatus.SAVING);
			// The field now points at this save, which onDestroy leaves alone while the status is
			// SAVING.
			cache = new PlaylistCache(playlist);
			
			try
			{
				if (cache != null)
				{
					PlaylistCache savingCache = cache;
					// The state moves to RUNNING, then to DONE on success or to ERROR before the
					// exception is rethrown to the outer handler.
					savingCache.state = TaskState.RUNNING;
					DataOutputStream stream = null;
					
					try
					{
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						savingCache.write(stream);
						savingCache.state = TaskState.DONE;
					}
					catch (IOException e)
					{
						savingCache.state = TaskState.ERROR;
						throw e;
					}
					finally
					{
						// Flushes before closing so buffered bytes reach the file; the inner
						// finally still closes the stream if flushing throws.
						if (stream != null)
						{
							try
							{
								stream.flush();
							}
							finally
							{
								stream.close();
							}
						}
					}
					
					// Job done
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the in-memory status and commits it synchronously, so a static query made right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.examplepublisher.jan.app.Podcast16569.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status name, so setStatus must run before this. The filename
	 * and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * Like the two helpers below, reads the persisted status rather than the field, so it can be
	 * called without an instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Don't cancel a playlist save/write operation
		if (status != PlaylistStatus.SAVING)
		{
			if (cache != null)
			{
				// Only unfinished work is marked cancelled; DONE or ERROR states are kept so their
				// outcome is not lost.
				if (cache.state == TaskState.PENDING || cache.state == TaskState.RUNNING)
				{
					cache.state = TaskState.CANCELLED;
				}
			}
		}
		
		// Cancel the expander
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent caller)
	{
		if (caller != null)
		{
			String action = caller.getAction();
			
			if ("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = caller.getStringExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME");
				
				// Don't load a playlist more than a day old by default
				long maxAge = caller.getLongExtra("com.examplepublisher.jan.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// Check the validity of the filename
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Might have been cancelled before grabbing the playlist...
					if (cancelled || cache != null && cache.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent intent = new Intent();
						intent.setAction("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// And make this the current playlist for everyone else
						currentPlaylist = playlist;
						intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
					}
					else
					{
						// Reached when loadPlaylist returned null without cancellation. The STATUS
						// extra then gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING if the cache ended in its ERROR state without throwing.
						Intent intent = new Intent();
						intent.setAction("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Tell anyone waiting how things went...
						intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
					}
				}
			}
			else if ("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND works from the static current playlist, so a LOAD or an earlier EXPAND
				// must have set it first.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist data = currentPlaylist;
				
				// Check the validity of the playlist
				if (data == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist playlist = null;
					String id = data.getId();
					Resources resources = getResources();
					// Each resource id defaults to 0 when its extra is missing and is passed
					// straight to getStringArray below.
					int filesResId = caller.getIntExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = caller.getIntExtra("com.examplepublisher.jan.app.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = caller.getIntExtra("com.examplepublisher.jan.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = caller.getIntExtra("com.examplepublisher.jan.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveAfterExpanding = caller.getBooleanExtra("com.examplepublisher.jan.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					String filename = caller.getStringExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME");
					boolean hasValidFilename = !"".equals(filename);
					
					// A CANCEL received earlier in this instance's life stops the expansion before
					// any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, data.getId());
						return;
					}
					else if (data != null && resources != null)
					{
						// Start expanding the playlist into memory
						expander = new PlaylistExpander(data.getId(), data.getTitle());
						
						if (expander != null)
						{
							// Get all the data required to create the playlist's tracklist
							String[] mp3Files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(typesResId);
							
							// Build the expanded playlist from the current playlist's
							// details and the track resources
							playlist = expander.setDescription(data.getDescription())
									.setImageUrl(data.getImageUrl())
									.setCategory(data.getCategory())
									.setLanguage(data.getLanguage())
									.addTracks(mp3Files, titles, descriptions, trackTypes)
									.build();
						}
					}
					
					// All done
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						Intent intent = new Intent();
						intent.setAction("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// And make this the current playlist for everyone else
						currentPlaylist = playlist;
						intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(intent);
						
						// Save the newly-expanded playlist out to a file
						if (saveAfterExpanding && hasValidFilename)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else if ("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again and treats a null current playlist or filename as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, caller.getStringExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent caller, int flags, int startid)
	{
		if (caller != null)
		{
			String action = caller.getAction();
			
			if ("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				// Cancel the loader
				if (cache != null)
				{
					cache.state = TaskState.CANCELLED;
				}
				
				// Cancel the expander
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Asks the service to stop; onDestroy then marks any unfinished cache or expander
				// work cancelled.
				stopSelf();
			}
		}
		
		return super.onStartCommand(caller, flags, startid);
	}
}

/*
 * Runs an Android service around an in-memory audio cache map. It forwards every AudioCache call
 * to that map, or returns a fallback value once the map is null, and drives three helper services
 * through intents: FileDownloader fetches audio files, while AudioCacheSaver and AudioCacheLoader
 * write the map to, and read it from, a named file. Their results arrive as broadcasts on three
 * nested receivers registered in onCreate. These receivers update the shared cache and the
 * savingFile, loadingFile, loadedFile and pendingFile fields, then re-announce the outcome under
 * the AudioCache broadcast actions. Switching cache files is sequenced: requestFile saves the
 * loaded file first, and the saver receiver starts loading the pending file when that save ends.
 * onDestroy unregisters the receivers, saves the loaded file and drops the map.
 */
package com.welreren.jan.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{
/**
 * Stored by setListener; the map's own listener is a separate object, set in onCreate and again
 * when a cache file is loaded.
 */
CacheListener listener;
/**
 * Name of the file the current AudioCacheSaver run is writing; saver broadcasts are only acted on
 * when their FILENAME matches it, and it is reset to an empty string when the run ends.
 */
String savingFile;
boolean saving;
private AudioCacheSaverReceiver saverReceiver;
/**
 * Name of the file the current AudioCacheLoader run is reading; loader broadcasts with any other
 * FILENAME are ignored.
 */
String loadingFile;
boolean loading;
private AudioCacheLoaderReceiver loaderReceiver;
private FileDownloaderReceiver downloaderReceiver;
/**
 * File the current map came from; empty means nothing has been loaded, so requestFile loads
 * directly instead of saving first.
 */
String loadedFile = "";
/**
 * File to load once the running save ends; empty when nothing is waiting.
 */
String pendingFile = "";
/**
 * Backing map for all delegating methods; it is replaced by the parcel in a LOADED broadcast and
 * set to null in onDestroy, which is why every delegate checks it for null.
 */
AudioCache cache = new AudioCacheMap();
private final Handler handler = new Handler();

@Override
public CacheItem getItem(String uri)
{
	// Falls back to an empty item when the map has been dropped, so callers never receive null
	// from this method.
	return cache!= null? cache.getItem(uri) : CacheItem.empty();
}

@Override
public String getCacheDirectory()
{
	return cache != null? cache.getCacheDirectory() : "";
}

@Override
public void setListener(CacheListener listener)
{
	this.listener = listener;
}

@Override
public void setProgress(String uri, int position)
{
	if (cache != null)
	{
		cache.setProgress(uri, position);
	}
}

@Override
public void setStateAndProgress(String uri, int position, CacheStatus status)
{
	if (cache != null)
	{
		cache.setStateAndProgress(uri, position, status);
	}
}

@Override
public void setStatus(String uri, CacheStatus status)
{
	if (cache != null)
	{
		cache.setStatus(uri, status);
	}
}

@Override
public void setTargetPath(String uri, String path)
{
	if (cache != null)
	{
		cache.setTargetPath(uri, path);
	}
}

/**
 * Re-announces a finished download from FileDownloader; autoPlay is passed through from the
 * original download request.
 */
void broadcastDownloaded(String uri, String path, boolean autoPlay)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
	intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
	intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoPlay);
	this.sendBroadcast(intent);	
}

@Override
public void setDownloaded(String uri, boolean downloaded)
{
	if (cache != null)
	{
		cache.setDownloaded(uri, downloaded);
	}
}

/**
 * Returns true either when the file is already cached on disk or when a download was handed to
 * FileDownloader. It returns false for a null or empty uri, a null map, or no network. For
 * example, a cached uri whose file exists and with overwrite false returns true, marks the entry
 * READY and sends ALREADY_IN_CACHE without touching the network.
 */
public boolean startDownload(String uri, boolean overwrite, boolean autoPlay)
{
	boolean started = false;
	if (cache != null && uri != null && uri.length() > 0)
	{
		// Reuse the cached file unless an overwrite is requested
		if (!overwrite && cache.isCached(uri))
		{
			String path = cache.getFilePath(uri);
			// An entry can be marked cached while its file is gone; in that case control falls
			// through and the file is downloaded again.
			boolean exists = new File(path).exists();
			if (exists)
			{
				started = true;
				cache.setStatus(uri, CacheStatus.READY);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
				broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);				
				broadcastIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoPlay);
				this.sendBroadcast(broadcastIntent);
				return started;
			}
		}
		if (NetworkUtil.isNetworkAvailable())
		{
			started = true;
			// The entry stays QUEUED until the downloader's DOWNLOADING broadcast arrives;
			// cancelDownload does nothing for entries in this state.
			cache.setStatus(uri, CacheStatus.QUEUED);
			String path = cache.getCacheDirectory();
			File folder = new File(path);
			// Creates the cache folder so the downloader has somewhere to write; the result is not
			// checked, since mkdirs also returns false when the folder already exists.
			folder.mkdirs();
			String fileName = cache.makeFileName(uri);
			// Records the generated file name on the entry before getFilePath is read for the
			// TO_PATH extra.
			cache.setTargetPath(uri, fileName);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
			path = cache.getFilePath(uri);
			intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
			intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoPlay);
			intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			// The downloader receives text/html as a MIME type it must not accept.
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", 
				unacceptableMimeTypes);
			this.startService(intent);
		}
	}
	return started;	
}

/**
 * Generic ERROR broadcast with an empty FILE extra, sent by the saver and loader receivers; it
 * carries no uri or message.
 */
void broadcastError()
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FILE", "");
	this.sendBroadcast(intent);
}

/**
 * Sends the status as its enum name string rather than as the enum itself.
 */
void broadcastStatusChange(String uri, CacheStatus status)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
	intent.putExtra("com.example.audioplayer.extra.FILE", uri);
	this.sendBroadcast(intent);
}

void broadcastDownloading(String uri, String path)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
	intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
	this.sendBroadcast(intent);
}

@Override
public boolean contains(String uri)
{
	return cache != null ? cache.contains(uri) : false;
}

void broadcastDeleted(String uri, String path)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
	intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
	this.sendBroadcast(intent);	
}

@Override
public boolean isCached(String uri)
{
	return cache != null ? cache.isCached(uri) : false;
}

@Override
public int getProgress(String uri)
{
	return cache != null? cache.getProgress(uri) : -1;
}

/**
 * Shares the ERROR action with broadcastError but carries FROM_URI and ERROR_MESSAGE instead of
 * FILE; the downloader receiver uses it.
 */
void broadcastErrorMessage(String uri, String error)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
	intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
	this.sendBroadcast(intent);
}

@Override
public CacheStatus getStatus(String uri)
{
	return cache!= null? cache.getStatus(uri) : CacheStatus.NONE;
}

@Override
public String getFilePath(String uri)
{
	return cache != null ? cache.getFilePath(uri) : "";
}

@Override
public String getName(String uri)
{
	return cache != null ? cache.getName(uri) : "";
}

@Override
public String makeFileName(String uri)
{
	return cache != null ? cache.makeFileName(uri) : "";
}

/**
 * Hands the whole map to AudioCacheSaver as a parcelable extra, so the cast requires the cache to
 * be an AudioCacheMap. A request for a different name while a save is running overwrites
 * savingFile, after which broadcasts for the earlier save no longer match and are ignored.
 */
void startSaving(String filename)
{
	if (filename != null && filename.length() > 0 && cache != null)
	{
		// Already saving this file
		if (filename.equals(savingFile))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		// The flags are set before startService so that a repeat call for the same name returns
		// early.
		saving = true;
		savingFile = filename;
		this.startService(intent);
	}
	
}

/**
 * Only the filename goes to AudioCacheLoader; the loaded map comes back in the LOADED broadcast
 * handled by AudioCacheLoaderReceiver.
 */
void startLoading(String filename)
{
	if (filename != null && filename.length() > 0 && cache != null)
	{
		// Already loading this file
		if (filename.equals(loadingFile))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		this.startService(intent);
		// Loading the pending file directly satisfies the pending request, so it is cleared.
		if (filename.equals(pendingFile))
			pendingFile = "";
	}
}

/**
 * Example: with loadedFile "a.dat", a request for "b.dat" sets pendingFile to "b.dat" and saves
 * "a.dat"; when the saver reports SAVED, CANCELLED or ERROR for "a.dat", its receiver calls
 * startLoading("b.dat"). Requesting the already loaded file just clears any pending request.
 */
public void requestFile(String filename)
{
	if (filename != null && filename.length() > 0)
	{
		if (loadedFile == null || loadedFile.length() == 0)
			startLoading(filename);
		else if (!filename.equals(loadedFile))
		{
			// Save the current cache first; the requested file is loaded once saving ends
			pendingFile = filename;
			startSaving(loadedFile);
		}
		else
			pendingFile = "";
	}
}

/**
 * Only an entry in the DOWNLOADING state gets a CANCEL action sent to FileDownloader. The status
 * itself changes later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
 */
public void cancelDownload(String uri)
{
	if (cache != null && uri != null && uri.length() > 0)
	{
		CacheStatus status = cache.getStatus(uri);
		if (status == CacheStatus.QUEUED)
		{
			return;			
		}
		else if (status == CacheStatus.DOWNLOADING)
		{
			// The explicit component makes the CANCEL action go to FileDownloader itself rather
			// than through a broadcast.
			Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
			this.startService(intent);
		}
	}
}

/**
 * Returns false when the uri is empty or not cached. Otherwise it returns true, even when the
 * file was already missing and the entry is only reset to READY.
 */
public boolean deleteCachedFile(String uri)
{
	boolean started = true;
	if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri))
	{
		String path = cache.getFilePath(uri);
		if (path != null && path.length() > 0)
		{
			File file = new File(path);
			if (file.exists())
			{
				// Deletion runs in a FileDeleteTask; the DeleteCallback receives this service, the
				// uri and the path for whatever follows the delete.
				FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, uri, path));
				task.execute(path);
			}
			else
			{
				// The file is already gone, so the entry is reset at once without starting a task.
				cache.setDownloaded(uri, false);
				cache.setStatus(uri, CacheStatus.READY);
			}
		}
	}
	else
		started = false;
	return started;
}

void broadcastSaved(String filename)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	this.sendBroadcast(intent);
}

void broadcastLoaded(String filename)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	this.sendBroadcast(intent);
}

/**
 * Each bind gets a new PlaybackBinder wrapping this service.
 */
@Override
public IBinder onBind(Intent intent)
{
	return new PlaybackBinder(this);
}

/**
 * TIRAMISU and later register with RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not
 * reach these receivers; older versions use the overload without flags.
 */
private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
{
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	else
		registerReceiver(receiver, filter);
}

@Override
public void onCreate()
{
	// The map may be null after an earlier onDestroy, or may be the shared EMPTY_CACHE instance;
	// either way a fresh map is created before a listener is attached.
	if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		cache = new AudioCacheMap();
	cache.setListener(new ServiceCacheListener(this));
	// Each receiver is created and registered only once; registering the saver and loader
	// receivers also resets their in-progress state.
	if (downloaderReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
		filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderReceiver = new FileDownloaderReceiver(this);
		if (downloaderReceiver != null)
			registerAppReceiver(downloaderReceiver, filter);
	}
	if (saverReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
		filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		saverReceiver = new AudioCacheSaverReceiver(this);
		if (saverReceiver != null)
		{
			registerAppReceiver(saverReceiver, filter);
			saving = false;
			savingFile = "";
		}
	}
	if (loaderReceiver == null)
	{
		IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
		filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loaderReceiver = new AudioCacheLoaderReceiver(this);
		if (loaderReceiver != null)
		{
			registerAppReceiver(loaderReceiver, filter);
			loading = false;
			loadingFile = "";
		}
	}
}

@Override
public void onDestroy()
{
	if (downloaderReceiver != null)
	{
		unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}
	if (saverReceiver != null)
	{
		unregisterReceiver(saverReceiver);
		saverReceiver = null;
		saving = false;
		savingFile = "";
	}
	if (loaderReceiver != null)
	{
		unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loading = false;
		loadingFile = "";
	}
	// Runs after the saver receiver is unregistered, so this final save's result is not handled
	// here. Because savingFile was just reset, the duplicate check cannot block the save, and an
	// empty loadedFile makes it do nothing.
	startSaving(loadedFile);
	if (cache != null)
		cache.setListener(null);
	// From here on, every delegating method returns its fallback value.
	cache = null;
}

/**
 * Dispatches on the intent action. START and SET_ITEM do nothing, and SAVE_CACHE and LOAD_CACHE
 * use the default cache filename when the FILENAME extra is missing or empty. START_NOT_STICKY
 * means the system does not recreate the service just to redeliver after it is killed.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	String action = intent.getAction();
	if (action.equals("com.example.audioplayer.AudioCache.action.START"))
	{
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE"))
	{
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		if (filename == null || filename.length() == 0)
			filename = "com.samplevendor.jan.app_cache.dat";
		startSaving(filename);
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE"))
	{
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		if (filename == null || filename.length() == 0)
			filename = "com.samplevendor.jan.app_cache.dat";
		startLoading(filename);
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM"))
	{
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD"))
	{
		String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
		boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
		boolean autoPlay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
		startDownload(uri, overwrite, autoPlay);
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE"))
	{
		String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
		deleteCachedFile(uri);
	}
	return START_NOT_STICKY;
}

/**
 * Returning true makes the system call onRebind when clients bind again after all have unbound.
 */
@Override
public boolean onUnbind(Intent intent)
{
	return true;
}

/**
 * Shared by saver and loader cancellations; FILENAME tells listeners which file was involved.
 */
void broadcastCancelled(String filename)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	this.sendBroadcast(intent);
}

/**
 * ERROR broadcast carrying only a message, with no uri or file.
 */
void broadcastErrorWithMessage(String error)
{
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
	this.sendBroadcast(intent);	
}

/**
 * Maps downloader outcomes onto entry status: DOWNLOADING, DOWNLOADED (also setting the downloaded
 * flag), CANCELLED and ERROR. Reads service.cache on every broadcast, so it follows a map replaced
 * by loading.
 */
static class FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			// Broadcasts for uris the current map does not contain are dropped, for example when
			// another cache file was loaded while a download was still running.
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
				service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(uri, path);
			}
		}
		if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
				service.cache.setDownloaded(uri, true);
				service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, path, autoPlay);
			}
		}
		else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				service.cache.setStatus(uri, CacheStatus.CANCELLED);				
			}
		}
		else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri))
			{
				service.cache.setStatus(uri, CacheStatus.ERROR);
				String error = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				// ERROR carries the uri in FROM_URI and the downloader's message, if any, in ERROR_MESSAGE.
				service.broadcastErrorMessage(uri, error);
			}
		}
	}
}

/**
 * Ends a save run only when FILENAME matches savingFile. All three outcomes (saved, cancelled,
 * error) clear the saving state and then start any pending load.
 */
static class AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// The pending file is loaded whether or not the save succeeded.
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
		else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
		else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.startLoading(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}

/**
 * Finishes a load run only when FILENAME matches loadingFile. Only LOADED changes loadedFile and
 * the map; cancellation and error leave the previous map in place.
 */
static class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.loadedFile = filename;
				// Replaces the map with the parcel from the loader; the previous map and its
				// ServiceCacheListener are no longer referenced by the service.
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingFile))
					service.pendingFile = "";
				// The new map's listener is built from this receiver, not from the service as in
				// onCreate.
				service.cache.setListener(new LoaderCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		}
		else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
}

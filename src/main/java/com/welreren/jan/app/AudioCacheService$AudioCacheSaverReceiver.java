package com.welreren.jan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Every end of the save (saved, cancelled or failed) clears the
 * saving state and starts the load of the pendingFile queued by requestFile.
 */
class AudioCacheSaverReceiver extends BroadcastReceiver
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
				// The pending file is loaded only after the save ends, so the old map is stored
				// before it is replaced.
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

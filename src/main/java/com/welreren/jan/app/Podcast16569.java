/*
 * Drives the playlist manager service by intents and reacts to its broadcasts. onCreate registers
 * the receiver first, then asks for a load of the playlist file. A not-loaded answer triggers an
 * expand from the resource arrays, which saves to the same file. A loaded or expanded answer fills
 * the list, and the list position doubles as the track index handed to the episode screen.
 */
package com.welreren.jan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the podcast's episode list. It loads the saved playlist, or expands it from the
 * track resources and saves it when no fresh one is saved. Choosing an episode opens its screen.
 */
public class Podcast16569 extends SherlockListActivity
{
	/**
	 * Load and expand both name this file, so a playlist saved after expanding is the one the next
	 * launch loads.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast16569_playlist.dat";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every other registered action, loaded or expanded, is answered by showing the
			// manager's current playlist.
			if ("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else
			{
				showEpisodes();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering before the service starts means a quick reply to the load is not missed;
		// onDestroy unregisters it.
		registerReceiver(playlistReceiver, filter);
		Intent intent = new Intent("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.action.LOAD", null, this,
				Podcast16569_PlaylistManager.class);
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startService(intent);
		LifecycleLogger.logCreate(this);
	}

	/**
	 * The podcast's details become the current playlist, which the manager expands with the tracks.
	 */
	private void expandPlaylist()
	{
		// The details are set first with no tracks added, and the expand intent then carries the
		// resource ids of the four track arrays.
		Podcast16569_PlaylistManager.setCurrentPlaylist(
				new PlaylistExpander(getString(R.string.podcast16569_id), getString(R.string.podcast16569_title))
						.setDescription(getString(R.string.podcast16569_description))
						.setImageUrl(getString(R.string.podcast16569_image_url))
						.setCategory(getString(R.string.podcast16569_category))
						.setLanguage(getString(R.string.podcast16569_language))
						.build());
		Intent intent = new Intent("com.examplepublisher.jan.app.Podcast16569.PlaylistManager.action.EXPAND", null, this,
				Podcast16569_PlaylistManager.class);
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILES_RES_ID", R.array.podcast16569_files);
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.TITLES_RES_ID", R.array.podcast16569_titles);
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.podcast16569_descriptions);
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.podcast16569_track_types);
		// Saving after expanding writes the result to PLAYLIST_FILENAME for later loads.
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		intent.putExtra("com.examplepublisher.jan.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startService(intent);
	}

	private void showEpisodes()
	{
		Playlist playlist = Podcast16569_PlaylistManager.getCurrentPlaylist();
		List<String> titles = new ArrayList<String>();
		// Titles are added in playlist order, so a list position equals its track index.
		for (int index = 0; index < playlist.getSize(); index++)
		{
			titles.add(playlist.getItem(index).getTitle());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		Intent intent = new Intent(this, Podcast16569_Episode.class);
		// The list position is passed unchanged as TRACK_INDEX.
		intent.putExtra("TRACK_INDEX", position);
		startActivity(intent);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(playlistReceiver);
		LifecycleLogger.logDestroy(this);
		super.onDestroy();
	}
}

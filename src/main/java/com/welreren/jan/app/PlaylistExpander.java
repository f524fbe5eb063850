/*
 * Collects playlist details through chained setters, then tracks from parallel arrays, and then
 * builds the Playlist. state becomes RUNNING on the first addTracks and DONE on build. cancel sets
 * CANCELLED, which every later step checks.
 */
package com.welreren.jan.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from its details and the track arrays. A cancel from another thread stops
 * addTracks between tracks, and build then answers null.
 */
public class PlaylistExpander
{
	private final String id;
	private final String title;
	private String description;
	private String imageUrl;
	private String category;
	private String language;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private volatile TaskState state = TaskState.PENDING;

	PlaylistExpander(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	PlaylistExpander setDescription(String description)
	{
		this.description = description;
		return this;
	}

	PlaylistExpander setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
		return this;
	}

	PlaylistExpander setCategory(String category)
	{
		this.category = category;
		return this;
	}

	PlaylistExpander setLanguage(String language)
	{
		this.language = language;
		return this;
	}

	/**
	 * The arrays hold one entry per track, at the same index.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		if (state == TaskState.PENDING)
			state = TaskState.RUNNING;
		// Every array must be at least as long as files, or an ArrayIndexOutOfBoundsException ends
		// the call. Date, artist and album are left null and duration is 0.
		for (int index = 0; index < files.length && !isCancelled(); index++)
		{
			items.add(new AudioItem(files[index], titles[index], descriptions[index], null, 0, null, null, types[index]));
		}
		return this;
	}

	Playlist build()
	{
		if (isCancelled())
			return null;
		state = TaskState.DONE;
		// The playlist receives the expander's own items list, with no copy, holding the tracks
		// added so far.
		return new Playlist(id, title, description, imageUrl, category, language, items);
	}

	boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}

	boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	void cancel()
	{
		state = TaskState.CANCELLED;
	}
}

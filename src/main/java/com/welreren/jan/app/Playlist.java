/*
 * Holds a podcast's fields and its track list, plus the index of the track being played. Lookups
 * by index go through isValidIndex, so out-of-range indices, including the starting -1, give null
 * instead of throwing.
 */
package com.welreren.jan.app;

import android.content.Context;

import java.util.List;

/**
 * A podcast's details and its tracks. The current index is the track the player is on, -1 before
 * it plays any.
 */
public class Playlist
{
	final String id;
	final String title;
	final String description;
	final String imageUrl;
	final String category;
	final String language;
	final List<AudioItem> items;
	/**
	 * volatile so an index set on one thread is seen by readers on another without locking.
	 */
	private volatile int currentIndex = -1;

	Playlist(String id, String title, String description, String imageUrl, String category, String language, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
		this.category = category;
		this.language = language;
		this.items = items;
	}

	/**
	 * The playlist that the cache has loaded.
	 */
	Playlist(PlaylistCache cache, Context context)
	{
		// The new playlist takes the loaded playlist's fields and the same items list object, and
		// its current index starts again at -1.
		this(cache.playlist.id, cache.playlist.title, cache.playlist.description, cache.playlist.imageUrl,
				cache.playlist.category, cache.playlist.language, cache.playlist.items);
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getSize()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Playlists match when their ids are equal.
	 */
	public boolean matches(Playlist other)
	{
		// A null id never matches, even another null id; two playlists with the id p1 match, and
		// one with a null id matches nothing.
		return other != null && id != null && id.equals(other.id);
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getCategory()
	{
		return category;
	}

	public String getLanguage()
	{
		return language;
	}
}

/*
 * An immutable track record that the player and screens pass around through intents. Its type
 * string decides how AudioService sources it: remote items stream unless cached, while local and
 * other types play from their uri. Items match by uri alone, and parcelling writes the fields in
 * constructor order so the creator can rebuild one with a single constructor call.
 */
package com.welreren.jan.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type is one of the TYPE_ names that the track types resource uses.
 */
public class AudioItem implements Parcelable
{
	/**
	 * type is compared with equals, so a null or unknown type makes every is... method return
	 * false.
	 */
	static final String TYPE_REMOTE = "remote";
	static final String TYPE_LOCAL = "local";
	static final String TYPE_STREAM = "stream";
	static final String TYPE_DISABLED = "disabled";

	final String uri;
	final String title;
	final String description;
	final String publishedDate;
	/**
	 * In seconds; 0 when unknown.
	 */
	final int duration;
	final String artist;
	final String album;
	final String type;

	/**
	 * Argument order must stay the same as the write order in writeToParcel, since
	 * createFromParcel reads straight into this constructor.
	 */
	AudioItem(String uri, String title, String description, String publishedDate, int duration, String artist, String album, String type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.publishedDate = publishedDate;
		this.duration = duration;
		this.artist = artist;
		this.album = album;
		this.type = type;
	}

	public String getUri()
	{
		return uri;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPublishedDate()
	{
		return publishedDate;
	}

	public int getDuration()
	{
		return duration;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public boolean isRemote()
	{
		return TYPE_REMOTE.equals(type);
	}

	public boolean isLocal()
	{
		return TYPE_LOCAL.equals(type);
	}

	public boolean isStreamOnly()
	{
		return TYPE_STREAM.equals(type);
	}

	public boolean isDisabled()
	{
		return TYPE_DISABLED.equals(type);
	}

	/**
	 * Items are the same track when their uris are equal.
	 */
	public boolean isSameItem(AudioItem other)
	{
		// A null uri never matches, not even the same item compared with itself.
		return other != null && uri != null && uri.equals(other.uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(publishedDate);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(type);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads follow the writes above; adding
			// a field means changing both places.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

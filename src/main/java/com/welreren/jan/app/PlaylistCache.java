/*
 * Writes a playlist to a private app file with DataOutputStream, and load reads it back in exactly
 * the order write put the fields. state goes from PENDING to RUNNING to DONE, or to ERROR on a
 * read failure. A cancel is checked before the file is opened and before each track.
 */
package com.welreren.jan.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with the time it was expanded, written to and read from a private file. state is set
 * from other threads to cancel a load.
 */
public class PlaylistCache
{
	Playlist playlist;
	long timestamp;
	volatile TaskState state = TaskState.PENDING;

	PlaylistCache()
	{
	}

	PlaylistCache(Playlist playlist)
	{
		this.playlist = playlist;
		timestamp = System.currentTimeMillis();
	}

	boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	void write(DataOutputStream out) throws IOException
	{
		out.writeLong(timestamp);
		writeString(out, playlist.id);
		writeString(out, playlist.title);
		writeString(out, playlist.description);
		writeString(out, playlist.imageUrl);
		writeString(out, playlist.category);
		writeString(out, playlist.language);
		// The count comes before the tracks so that load knows how many to read; each track has
		// eight fields, with duration as an int.
		out.writeInt(playlist.items.size());
		for (AudioItem item : playlist.items)
		{
			writeString(out, item.uri);
			writeString(out, item.title);
			writeString(out, item.description);
			writeString(out, item.publishedDate);
			out.writeInt(item.duration);
			writeString(out, item.artist);
			writeString(out, item.album);
			writeString(out, item.type);
		}
	}

	/**
	 * A missing file throws FileNotFoundException. A cancel between tracks stops the load and
	 * leaves playlist null.
	 */
	void load(Context context, String filename) throws IOException
	{
		// A cancel made before loading starts returns before the file is opened, and state stays
		// CANCELLED.
		if (isCancelled())
			return;
		state = TaskState.RUNNING;
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			timestamp = in.readLong();
			String id = readString(in);
			String title = readString(in);
			String description = readString(in);
			String imageUrl = readString(in);
			String category = readString(in);
			String language = readString(in);
			int count = in.readInt();
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int index = 0; index < count; index++)
			{
				if (isCancelled())
					return;
				// Java evaluates arguments left to right, so these reads follow write's order:
				// uri, title, description, date, duration, artist, album and type.
				items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in), in.readInt(),
						readString(in), readString(in), readString(in)));
			}
			playlist = new Playlist(id, title, description, imageUrl, category, language, items);
			state = TaskState.DONE;
		}
		catch (IOException e)
		{
			// state becomes ERROR before the exception is rethrown, and the finally block still
			// closes the stream.
			state = TaskState.ERROR;
			throw e;
		}
		finally
		{
			in.close();
		}
	}

	private static void writeString(DataOutputStream out, String value) throws IOException
	{
		// Each string goes as a presence flag and then modified UTF-8, so null survives the round
		// trip; writeUTF throws for more than 65535 encoded bytes.
		out.writeBoolean(value != null);
		if (value != null)
			out.writeUTF(value);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		return in.readBoolean() ? in.readUTF() : null;
	}
}

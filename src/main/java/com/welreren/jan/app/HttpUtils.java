/*
 * Opens HTTP connections, checks their media type and streams a body to a file. openConnection
 * sets the timeouts and optional headers, then waits for the status. A connection it returns can
 * be checked with hasContentType and then passed to downloadToFile, which disconnects it when
 * done.
 */
package com.welreren.jan.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class HttpUtils
{
	/**
	 * Answers the connected response; an HTTP error status throws an IOException that names it.
	 */
	static HttpURLConnection openConnection(String spec, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(spec).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		// getResponseCode sends the request and waits, so both timeouts apply here. Any code of
		// 400 or more disconnects before throwing, so the caller never holds a failed connection.
		int code = connection.getResponseCode();
		if (code >= 400)
		{
			String message = "HTTP " + code + " " + connection.getResponseMessage();
			connection.disconnect();
			throw new IOException(message);
		}
		return connection;
	}

	/**
	 * Compares the response's media type, without its parameters, with the given types.
	 */
	static boolean hasContentType(HttpURLConnection connection, Collection<String> types)
	{
		String type = connection.getContentType();
		if (type == null)
			return false;
		// Only the part before any semicolon is lowercased and matched, so Audio/MPEG; charset=x
		// matches an entry of audio/mpeg; entries must themselves be lowercase.
		return types.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
	}

	/**
	 * Copies the response body into the file. A cancel or a failure stops the copy and deletes the
	 * part written, so no partial file is later taken for a whole one.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressReporter reporter) throws IOException
	{
		// getContentLength answers -1 when the length is unknown, and that value goes to every
		// progress report as the total.
		long total = connection.getContentLength();
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		boolean whole = false;
		try
		{
			byte[] buffer = new byte[8192];
			long done = 0;
			int read;
			// cancelled is checked before each read, so a cancel stops the copy within one
			// 8192-byte buffer.
			while (!reporter.cancelled && (read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
				done += read;
				reporter.reportProgress(done, total);
			}
			// A cancel that lands after the last read still counts: whole stays false and the file
			// is deleted.
			whole = !reporter.cancelled;
		}
		finally
		{
			out.close();
			in.close();
			connection.disconnect();
			if (!whole)
				file.delete();
		}
	}
}

/*
 * Formats times and byte counts for display. Durations use Locale.US so the digits stay ASCII,
 * while sizes use the platform's short file size formatter.
 */
package com.welreren.jan.app;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public class FormatUtils
{
	/**
	 * Seconds as m:ss, or h:mm:ss from an hour up.
	 */
	public static String formatDuration(int seconds)
	{
		// 3725 s gives hours 1, minutes 62 % 60 = 2 and seconds 5, which is 1:02:05, while 125 s
		// gives 2:05.
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/**
	 * Milliseconds in the form of formatDuration.
	 */
	public static String formatTime(int millis)
	{
		// Integer division drops leftover milliseconds: 61999 ms shows as 1:01.
		return formatDuration(millis / 1000);
	}

	/**
	 * Fills the format's two places with the sizes of progress and total.
	 */
	public static String formatProgressOfTotal(Context context, long progress, long total, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, progress),
				Formatter.formatShortFileSize(context, total));
	}

	public static String formatProgress(Context context, long progress, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, progress));
	}

	public static int toKilobytes(long bytes)
	{
		// Truncates toward zero, so 1536 bytes give 1.
		return (int)(bytes / 1024);
	}
}

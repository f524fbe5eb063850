/*
 * Turns feed date text into a Date by trying fixed patterns until one parses.
 */
package com.welreren.jan.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the date forms that feeds use: RFC 822 (with or without the weekday and seconds) and
 * ISO 8601.
 */
public class DateParser
{
	/**
	 * Tried in order and the first success wins. parse does not need to consume the whole text, so
	 * a longer form must come before any shorter one its text begins with, which is why the
	 * date-only form is last.
	 */
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd"
	};

	/**
	 * Returns null for a date in none of the forms.
	 */
	public static Date parse(String text)
	{
		if (text == null)
			return null;
		for (String format : FORMATS)
		{
			try
			{
				// A new formatter per attempt because SimpleDateFormat is not thread-safe;
				// Locale.US reads English day and month names whatever the device locale, and trim
				// drops the whitespace that surrounds feed values.
				return new SimpleDateFormat(format, Locale.US).parse(text.trim());
			}
			catch (ParseException e)
			{
			}
		}
		return null;
	}
}

package com.galdalix.utilities;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time conversions between the tracking data and the user's formats.
 * Hour setting: 0 = 12 h with AM/PM, else 24 h. Date setting: 0 = MM/dd/yyyy, 1 = dd/MM/yyyy, else yyyy-MM-dd.
 */
public class Time {
	//Forms a date or time can arrive in (format 0 output first: stored statuses use it)
	private static final String[] DATE_IN = { "MM/dd/yyyy", "yyyy-MM-dd", "MMMM d, yyyy", "MMM d, yyyy" };
	private static final String[] TIME_IN = { "h:mm a", "HH:mm:ss", "HH:mm" };

	private static String dateFormat(int d) {
		return d == 0 ? "MM/dd/yyyy" : d == 1 ? "dd/MM/yyyy" : "yyyy-MM-dd";
	}

	private static String timeFormat(int h) {
		return h == 0 ? "h:mm a" : "HH:mm";
	}

	//Parses the whole text with the first pattern that fits, null if none does
	private static Date parse(String text, String[] patterns) {
		if (text == null)
			return null;
		text = text.trim();
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(text, pos);
			if (date != null && pos.getIndex() == text.length())
				return date;
		}
		return null;
	}

	private static String[] dateTimeForms() {
		String[] forms = new String[DATE_IN.length * TIME_IN.length];
		for (int i = 0; i < DATE_IN.length; i++)
			for (int j = 0; j < TIME_IN.length; j++)
				forms[i * TIME_IN.length + j] = DATE_IN[i] + " " + TIME_IN[j];
		return forms;
	}

	/**
	 * A time of day in the user's hour format; text that is no time is returned as it is
	 */
	public static String convertTime(String raw, int h) {
		Date time = parse(raw, TIME_IN);
		return time == null ? raw : new SimpleDateFormat(timeFormat(h), Locale.US).format(time);
	}

	/**
	 * A date in the user's date format; text that is no date is returned as it is
	 */
	public static String convertDate(String raw, int d) {
		Date date = parse(raw, DATE_IN);
		return date == null ? raw : new SimpleDateFormat(dateFormat(d), Locale.US).format(date);
	}

	/**
	 * A date, or a date and time, in the user's formats; "" when it cannot be read
	 */
	public static String convertDttm(String raw, int h, int d) {
		Date dttm = parse(raw, dateTimeForms());
		if (dttm != null)
			return new SimpleDateFormat(dateFormat(d) + " " + timeFormat(h), Locale.US).format(dttm);
		Date date = parse(raw, DATE_IN);
		return date == null ? "" : new SimpleDateFormat(dateFormat(d), Locale.US).format(date);
	}

	/**
	 * 0-based month of an English month name or its abbreviation
	 */
	public static int convertMonth(String name) {
		String[] months = new DateFormatSymbols(Locale.US).getMonths();
		for (int i = 0; i < 12; i++) {
			if (name.length() >= 3 && months[i].toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US)))
				return i;
		}
		throw new IllegalArgumentException("Unknown month: " + name);
	}

	/**
	 * Milliseconds of a date and time (as convertDate/convertTime give them in format 0), -1 when they cannot be read
	 */
	public static long convertToTimestamp(String date, String time) {
		Date dttm = parse(date + " " + time, dateTimeForms());
		if (dttm == null)
			dttm = parse(date, DATE_IN);
		return dttm == null ? -1 : dttm.getTime();
	}
}

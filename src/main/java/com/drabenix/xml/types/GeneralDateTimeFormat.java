package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * Reads dates written in the general formats of the internet.
 */
public final class GeneralDateTimeFormat {

	private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
	private static final String[] ZONES = {"gmt", "ut", "utc", "z", "est", "edt", "cst", "cdt", "mst", "mdt", "pst", "pdt"};
	private static final int[] ZONE_HOURS = {0, 0, 0, 0, -5, -4, -6, -5, -7, -6, -8, -7};
	private static final int HOUR_MILLIS = 3600000;

	private GeneralDateTimeFormat() {
	}

	/**
	 * Reads an HTTP date in any of its three forms: RFC 822/1123 ("Sun, 06 Nov 1994 08:49:37 GMT"),
	 * RFC 850 ("Sunday, 06-Nov-94 08:49:37 GMT") or C's asctime ("Sun Nov  6 08:49:37 1994").
	 * The zone is a name (GMT, UT, UTC, Z, EST, EDT, CST, CDT, MST, MDT, PST, PDT) or +hhmm/-hhmm,
	 * and GMT when missing; seconds may be missing; a two-digit year below 50 is in the 2000s.
	 *
	 * @param dateTime receives the date, or is emptied when the text is not such a date
	 * @param text the text
	 */
	public static void parseRFC822(XSDateTime dateTime, CharArrayReference text) {
		int day = -1;
		int month = -1;
		int year = -1;
		int[] time = null;
		int offset = 0;
		int length = text.length();
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			int start = i;
			if (isLetter(c)) {
				while (i < length && isLetter(text.charAt(i))) {
					i++;
				}
				String word = text.subSequence(start, i).toString().toLowerCase(Locale.ROOT);
				int index = word.length() >= 3 ? MONTHS.indexOf(word.substring(0, 3)) : -1;
				if (index >= 0 && index % 3 == 0) {
					month = index / 3 + 1;
				}
				for (int zone = 0; zone < ZONES.length; zone++) {
					if (ZONES[zone].equals(word)) {
						offset = ZONE_HOURS[zone] * HOUR_MILLIS;
					}
				}
			} else if (isDigit(c)) {
				while (i < length && (isDigit(text.charAt(i)) || text.charAt(i) == ':')) {
					i++;
				}
				int[] numbers = numbers(text, start, i);
				if (numbers == null) {
					break;
				}
				if (numbers.length > 1) {
					time = numbers;
				} else if (i - start <= 2 && day < 0) {
					day = numbers[0];
				} else {
					year = i - start > 2 ? numbers[0] : numbers[0] + (numbers[0] < 50 ? 2000 : 1900);
				}
			} else if ((c == '+' || c == '-') && time != null && i + 1 < length && isDigit(text.charAt(i + 1))) {
				do {
					i++;
				} while (i < length && isDigit(text.charAt(i)));
				int[] zone = numbers(text, start + 1, i);
				if (zone == null || i - start != 5) {
					break;
				}
				offset = (c == '-' ? -1 : 1) * (zone[0] / 100 * 60 + zone[0] % 100) * 60000;
			} else {
				i++;
			}
		}
		dateTime.makeEmpty();
		if (i == length && day >= 0 && month > 0 && year >= 0 && time != null && time.length <= 3) {
			try {
				LocalDateTime local = LocalDateTime.of(year, month, day, time[0], time[1], time.length > 2 ? time[2] : 0);
				dateTime.attach(local.toEpochSecond(ZoneOffset.UTC) * 1000 - offset, offset);
			} catch (DateTimeException e) {
				// not a date of the calendar: left empty
			}
		}
	}

	private static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * @return the numbers of text[start, end) that colons separate, or null when one is empty or has
	 *         more than four digits
	 */
	private static int[] numbers(CharArrayReference text, int start, int end) {
		String[] parts = text.subSequence(start, end).toString().split(":", -1);
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isEmpty() || parts[i].length() > 4) {
				return null;
			}
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return numbers;
	}
}

/*
 * Parses loosely formatted date-time text into a java.sql.Timestamp, and formats Dates without
 * losing sub-millisecond digits. parse first splits the trimmed text into five slots: date, the
 * date-time separator, time, fraction digits and zone. It then builds a SimpleDateFormat pattern
 * from the shape of each slot, parses the slots joined without the fraction, and finally writes
 * the fraction into the nanos field. A shape the pattern builders do not recognise ends in
 * IllegalArgumentException quoting the input; text that fits the shape but not the pattern
 * surfaces as ParseException.
 */
package kd.bos.base.ctsy.utils;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampUtil {
	public static Timestamp parse(String s) throws ParseException {
		String[] ss = split(s);
		String format = check(ss, s);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// The fraction is left out of both the pattern and the joined text, so the parsed value
		// has zero milliseconds and parseNanos can set the whole fraction without conflict.
		Timestamp ts = new Timestamp(sdf.parse(join(ss)).getTime());
		parseNanos(ts, ss);
		return ts;
	}

	private static void parseNanos(Timestamp ts, String[] ss) {
		if (ss[3] == null) {
			return;
		}

		// Right-pads the digits to nine and cuts at nine, so a fraction of 5 becomes 500000000
		// nanos, and digits past the ninth are dropped.
		ts.setNanos(Integer.parseInt((ss[3] + "000000000").substring(0, 9)));
	}

	/**
	 * Slot 3 is skipped because the pattern has no fraction field; the order date, separator,
	 * time, zone must match the order in which check builds the pattern.
	 */
	private static String join(String[] ss) {
		StringBuilder sb = new StringBuilder();
		if (ss[0] != null) {
			sb.append(ss[0]);
		}

		if (ss[1] != null) {
			sb.append(ss[1]);
		}

		if (ss[2] != null) {
			sb.append(ss[2]);
		}

		if (ss[4] != null) {
			sb.append(ss[4]);
		}

		return sb.toString();
	}

	private static String check(String[] ss, String s) {
		StringBuilder format = new StringBuilder();
		appendDateFormat(format, ss, s);

		appendDateTimeSeperator(format, ss, s);

		appendTimeFormat(format, ss, s);

		appendTimeZoneFormat(format, ss);

		return format.toString();
	}

	/**
	 * Chooses the zone letter by shape: a literal Z or a signed offset of at most three characters
	 * such as +08 uses X, a signed offset without a colon such as +0800 uses Z, one with a colon
	 * such as +08:00 uses XXX, and anything else is read as a zone name with z.
	 */
	private static void appendTimeZoneFormat(StringBuilder format, String[] ss) {
		String tz = ss[4];
		if (tz == null) {
			return;
		}

		if ("Z".equals(tz)) {
			format.append("X");
		} else {
			char c = tz.charAt(0);
			if (c == '+' || c == '-') {
				if (tz.length() <= 3) {
					format.append("X");
				} else if (tz.indexOf(':') < 0) {
					format.append("Z");
				} else {
					format.append("XXX");
				}
			} else {
				format.append("z");
			}
		}
	}

	private static void appendDateTimeSeperator(StringBuilder format, String[] ss, String s) {
		String separator = ss[1];
		if (separator == null) {
			return;
		}

		char c = separator.charAt(0);
		if (c == ' ') {
			format.append(" ");
		} else if (c == 'T') {
			// Quoted because unquoted letters are reserved in SimpleDateFormat patterns.
			format.append("'T'");
		} else {
			throw new IllegalArgumentException("'" + s + "'");
		}
	}

	private static void appendDateFormat(StringBuilder format, String[] ss, String s) {
		String d = ss[0];
		if (d == null) {
			return;
		}

		if (d.length() > 10) {
			throw new IllegalArgumentException("'" + s + "'");
		}

		// A separator counts only past index zero; all-digit dates map by length, 8 to yyyyMMdd, 6
		// to yyMMdd and 4 to yyMM, and any other length is rejected.
		if (d.indexOf('-') > 0) {
			format.append("yyyy-MM-dd");
		} else if (d.indexOf('/') > 0) {
			format.append("yyyy/MM/dd");
		} else if (d.indexOf('.') > 0) {
			format.append("yyyy.MM.dd");
		} else if (isInteger(d)) {
			if (d.length() == 8) {
				format.append("yyyyMMdd");
			} else if (d.length() == 6) {
				format.append("yyMMdd");
			} else if (d.length() == 4) {
				format.append("yyMM");
			} else {
				throw new IllegalArgumentException("'" + s + "'");
			}
		} else {
			throw new IllegalArgumentException("'" + s + "'");
		}
	}

	private static void appendTimeFormat(StringBuilder format, String[] ss, String s) {
		String t = ss[2];
		if (t == null) {
			return;
		}

		if (t.length() > 8) {
			throw new IllegalArgumentException("'" + s + "'");
		}

		int i = t.indexOf(':');
		if (i < 0) {
			if (isInteger(t)) {
				if (t.length() == 6) {
					format.append("HHmmss");
				} else if (t.length() == 4 && ss[3] == null) {
					format.append("HHmm");
				} else {
					throw new IllegalArgumentException("'" + s + "'");
				}
			} else {
				throw new IllegalArgumentException("'" + s + "'");
			}
		} else {
			// A second colon after the first means hours, minutes and seconds; a single colon
			// gives HH:mm, again only without a fraction.
			if (t.indexOf(':', i + 1) > i) {
				format.append("HH:mm:ss");
			} else if (ss[3] == null) {
				format.append("HH:mm");
			} else {
				throw new IllegalArgumentException("'" + s + "'");
			}
		}
	}

	private static boolean isInteger(String t) {
		int j = t.length();
		for (int i = 0; i < j; i++) {
			char c = t.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}

		return true;
	}

	/**
	 * Slots are 0 date, 1 the single separator character, 2 time, 3 fraction digits without the
	 * dot, and 4 the trimmed zone; unused slots stay null. The first scan stops at the first
	 * character that cannot belong to a date.
	 */
	private static String[] split(String s) {
		s = s.trim();
		String[] ss = new String[5];

		int i = 0;
		for (int j = i + 1; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c != '-' && c != '/' && c != '.' && (c < '0' || c > '9')) {
				ss[0] = s.substring(i, j);
				ss[1] = s.substring(j, j + 1);
				i = j + 1;
				break;
			}

		}

		// No such character means the whole text is a date.
		if (ss[0] == null) {
			ss[0] = s;
			return ss;
		}

		// A separator at the very end leaves nothing after it and is rejected.
		if (i == s.length()) {
			throw new IllegalArgumentException("'" + s + "'");
		}

		// If the first stop was a colon, the leading digits were hours, so the date slots are
		// cleared and the time scan restarts at index 0.
		if (":".equals(ss[1])) {
			ss[0] = null;
			ss[1] = null;
			i = 0;
		}

		while (i < s.length() && s.charAt(i) == ' ') {
			i++;
		}

		// The time ends at the first character other than a digit or colon; if there is none, the
		// remainder is the time.
		for (int j = i + 1; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c != ':' && (c < '0' || c > '9')) {
				ss[2] = s.substring(i, j);
				i = j;
				break;
			}
		}

		if (ss[2] == null) {
			ss[2] = s.substring(i);
			return ss;
		}

		// Anything other than a dot after the time is taken as the zone.
		if (s.charAt(i) != '.') {
			if (i < s.length()) {
				ss[4] = s.substring(i).trim();
			}

			return ss;
		}

		i++;
		for (int j = i; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c < '0' || c > '9') {
				ss[3] = s.substring(i, j);
				i = j;
				break;
			}
		}

		// A fraction running to the end is the remainder; it stays null only when the dot is the
		// last character.
		if (ss[3] == null) {
			if (i < s.length()) {
				ss[3] = s.substring(i);
			}

			return ss;
		}

		ss[4] = s.substring(i).trim();
		return ss;
	}

	/**
	 * Formats with the given pattern. For a Timestamp whose nanos are not a whole number of
	 * milliseconds, the digits after the first dot at index 15 or later are replaced by the
	 * nine-digit nanos with trailing zeros removed; nanos 123456000 give 123456.
	 */
	public static String format(Date d, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		String s = df.format(d);
		if (!(d instanceof Timestamp)) {
			return s;
		}

		Timestamp ts = (Timestamp) d;

		// Searching from index 15 passes over dots in a date part such as yyyy.MM.dd, so only a
		// seconds fraction further along is matched.
		int i = s.indexOf('.', 15);
		if (i <= 0 || ts.getNanos() % 1_000_000 <= 0) {
			return s;
		}

		int j = findNonDigital(s, i + 1);

		StringBuilder sb = new StringBuilder();
		sb.append(s.substring(0, i));
		sb.append('.');

		String nanos = new DecimalFormat("000000000").format(ts.getNanos());

		int k = nanos.length() - 1;
		// The loop always stops on a digit, because the check above guarantees a nonzero digit in
		// the last six places.
		while (nanos.charAt(k) == '0') {
			k--;
		}

		sb.append(nanos.substring(0, k + 1));

		// Text after the original fraction digits, such as a zone, is kept.
		if (j < s.length()) {
			sb.append(s.substring(j));
		}

		return sb.toString();
	}

	/**
	 * Returns the index of the first non-digit at or after i, or the length when the rest is all
	 * digits.
	 */
	private static int findNonDigital(String s, int i) {
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				break;
			}
		}

		return i;
	}
}

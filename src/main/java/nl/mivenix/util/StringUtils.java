package nl.mivenix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class StringUtils {
	private StringUtils() {
	}

	/** Joins the parts; a null part counts as "null", as with string concatenation. */
	public static String merge(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** 0 when s holds no whole number. */
	public static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/** Age in whole years today of a birth date "yyyy-MM-dd" (a time may follow); 0 when unknown. */
	public static int getAge(String dateOfBirth) {
		if (isEmpty(dateOfBirth) || dateOfBirth.length() < 10) {
			return 0;
		}
		Calendar birth = Calendar.getInstance();
		try {
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateOfBirth.substring(0, 10)));
		} catch (ParseException e) {
			return 0;
		}
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		return age;
	}
}

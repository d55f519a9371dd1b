package nl.mivenix.model;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.mivenix.util.StringUtils;

/**
 * Mivenix Date.
 * 
 * 
 * 
 */
public class MivenixDate {

	/**
	 * Dutch prefix for timestamps that fall today. The trailing space separates it from the time.
	 */
	private final String TODAY = "Vandaag ";

	private final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	private final String TIMEPATTERN = "HH:mm";

	// dateTimeFormat
	private final String OUTPATTERN = "dd MMM yyyy HH:mm";

	private final SimpleDateFormat inputFormat = new SimpleDateFormat(PATTERN);

	private final SimpleDateFormat outputFormat = new SimpleDateFormat(
			OUTPATTERN);

	private final SimpleDateFormat timeFormat = new SimpleDateFormat(
			TIMEPATTERN);

	private Date timestamp;

	/**
	 * Constructs a mivenix date.
	 * 
	 * @param date string containing date/time.
	 */
	public MivenixDate(String date) {
		// Input is read as UTC, while the output formatters use the default zone.
		inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Null or unparsable input falls back to the current time instead of failing.
		if (date != null) {
			synchronized (MivenixDate.class) {
				try {
					timestamp = inputFormat.parse(date);
				} catch (ParseException e) {
					// invalid date string use current
					timestamp = new Date();
				}
			}
		} else {
			// given date is null
			timestamp = new Date();
		}
	}

	/**
	 * Sets a timestamp.
	 * 
	 * @param ts a timestamp.
	 */
	public void setTimestamp(Date ts) {
		timestamp = ts;
	}

	/**
	 * Gets a timestamp.
	 * 
	 * @return Obtains a timestamp.
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String dateTime;
		// Today gives e.g. "Vandaag 14:05"; any other day uses the full date pattern.
		if (DateUtils.isToday(timestamp.getTime())) {
			dateTime = StringUtils.merge(TODAY, timeFormat.format(timestamp));
		} else {
			dateTime = outputFormat.format(timestamp);
		}
		return dateTime;
	}

	/**
	 * Is minutes ago.
	 * 
	 * @param minutes the number of minutes.
	 * @param previousTimestamp a previous timestamp.
	 * @return true if minutes are ok.
	 */
	public boolean isMinutesAgo(int minutes, Date previousTimestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(previousTimestamp);
		// True while previousTimestamp plus minutes is still in the future, i.e. fewer than that
		// many minutes have passed. The instance timestamp is not used.
		calendar.add(Calendar.MINUTE, minutes);

		Date ts = calendar.getTime();
		return ts.after(new Date());

	}

	/**
	 * Is days ago.
	 * 
	 * @param days the number of days.
	 * @return true according to the number of days.
	 */
	public boolean isDaysAgo(int days) {
		// we add 24 hours for each day given
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timestamp);
		// e.g. days 2 adds 48 hours, so this is true while fewer than 48 hours have passed since
		// timestamp.
		calendar.add(Calendar.HOUR, days * 24);

		// check current date
		Date ts = calendar.getTime();
		return ts.after(new Date());
	}

}

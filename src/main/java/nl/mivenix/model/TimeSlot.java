package nl.mivenix.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlot {

	private final String datePattern = "EE d MMM";

	private final String timePattern = "HH:mm";

	/**
	 * Both formatters use the default locale, so day and month names follow the device language.
	 * SimpleDateFormat is not thread-safe, so instances should not be shared across threads.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			datePattern);

	private final SimpleDateFormat timeFormat = new SimpleDateFormat(
			timePattern);

	private String id;

	private String summary;

	private String accountId;

	private int capacity;

	private int capacityLeft;

	private boolean deleted;

	private Date dateStart;

	private Date dateEnd;

	private List<String> products;

	/**
	 * Constructs a time slot.
	 * 
	 * @param obj a JSON object.
	 * @throws MivenixException an invalid time slot.
	 */
	public TimeSlot(JSONObject obj) throws MivenixException {
		try {
			// The id key here is "_id", unlike the other models.
			id = JSONUtil.getString("_id", obj);
			summary = JSONUtil.getString("summary", obj);
			accountId = JSONUtil.getString("account", obj);
			capacity = JSONUtil.getInt("capacity", obj);
			capacityLeft = JSONUtil.getInt("capacityLeft", obj);
			// deleted stays false when the key is absent.
			if (obj.has("deleted"))
				deleted = obj.getBoolean("deleted");

			// Parsed in the device's default time zone with no offset. Text after the seconds is
			// ignored, because parse reads only a prefix.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.getDefault());
			dateStart = format.parse(JSONUtil.getString("dateStart", obj));
			dateEnd = format.parse(JSONUtil.getString("dateEnd", obj));

			products = new ArrayList<>();
			if (obj.has("products")) {
				// When present, products must be an array of strings; otherwise the whole slot
				// fails.
				JSONArray productList = obj.getJSONArray("products");
				for (int i = 0; i < productList.length(); i++) {
					products.add(productList.getString(i));
				}
			}

		} catch (JSONException | ParseException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Test if Valid.
	 * 
	 * @return true is valid.
	 */
	public boolean isValid() {
		// Valid only when the slot is not deleted and the end is strictly after the start; equal
		// times are invalid.
		return !deleted && dateEnd.after(dateStart);
	}

	/**
	 * Gets this time slot's Id.
	 * 
	 * @return Obtains ID.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the account ID.
	 * 
	 * @return Obtains the account ID.
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * Gets start date.
	 * 
	 * @return Obtain start date.
	 */
	public Date getDateStart() {
		return dateStart;
	}

	/**
	 * Gets end date.
	 * 
	 * @return Obtains a end date.
	 */
	public Date getDateEnd() {
		return dateEnd;
	}

	public int getCapacityLeft() {
		return capacityLeft;
	}

	public int getCapacity() {
		return capacity;
	}

	public List<String> getProducts() {
		return products;
	}

	public String getSummary() {
		return summary;
	}

	/**
	 * Formats the time.
	 * 
	 * @return Obtains formatted time.
	 */
	public String formatTime() {

		String timeStart = timeFormat.format(getDateStart());
		String timeEnd = timeFormat.format(getDateEnd());

		// e.g. "09:00 - 10:30".
		return StringUtils.merge(timeStart, " - ", timeEnd);
	}

	/**
	 * Formats date.
	 * 
	 * @return obtains a formatted date.
	 */
	public String formatDate() {
		return dateFormat.format(getDateStart());
	}

	/**
	 * Gets this time slot description.
	 * 
	 * @return Obtains a time slot description.
	 */
	public String getTimeSlotDescription() {
		return StringUtils.merge(formatDate(), " ", formatTime());
	}
}

package nl.mivenix.model;

import java.util.ArrayList;
import java.util.List;

import nl.mivenix.api.MivenixException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Time slots.
 * 
 * 
 */
public class TimeSlots {

	/**
	 * List of time slots.
	 */
	private List<TimeSlot> timeSlots = new ArrayList<>();

	/**
	 * Constructs time slots.
	 * 
	 * @param src the JSON object containing time slots.
	 * @throws MivenixException if cannot construct a time slots.
	 */
	public TimeSlots(JSONArray src) throws MivenixException {
		// Invalid slots are dropped silently. A non-object entry, or a slot that fails to parse,
		// aborts the whole list.
		try {
			for (int i = 0; i < src.length(); i++) {
				TimeSlot timeSlot = new TimeSlot(src.getJSONObject(i));
				// only valid time slots
				if (timeSlot.isValid())
					timeSlots.add(timeSlot);
			}
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Gets time slots.
	 * 
	 * @return Obtains time slots.
	 */
	public List<TimeSlot> get() {
		return timeSlots;
	}
}

package nl.mivenix.model;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class Review {

	private String id;

	private String reservationId;

	private int rating;

	private String notes;

	/**
	 * Construct a review object from a JSON object.
	 * 
	 * @param obj a review.
	 * @throws MivenixException if it contains an invalid review.
	 */
	public Review(JSONObject obj) throws MivenixException {
		// Values are copied as read, with no range check on rating.
		id = JSONUtil.getString("id", obj);
		// The reservation id is read from the key "reservation", not "reservationId".
		reservationId = JSONUtil.getString("reservation", obj);
		rating = JSONUtil.getInt("rating", obj);
		notes = JSONUtil.getString("notes", obj);
	}

	/**
	 * Gets the rating.
	 * 
	 * @return Obtain the rating.
	 */
	public int getRating() {
		return rating;
	}

	/**
	 * Gets the reservation notes.
	 * 
	 * @return Obtain reservation notes.
	 */
	public String getNotes() {
		return notes;
	}

}

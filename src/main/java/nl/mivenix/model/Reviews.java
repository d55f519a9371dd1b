package nl.mivenix.model;

import java.util.ArrayList;
import java.util.List;

import nl.mivenix.api.MivenixException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reviews of an Establishment.
 * 
 */
public class Reviews {

	/**
	 * List of Reviews.
	 */
	private List<Review> reviewList = new ArrayList<Review>();

	/**
	 * Constructs reviews.
	 * 
	 * @param src a json array containing reviews.
	 * @throws MivenixException if it contains no or invalid reviews.
	 */
	public Reviews(JSONArray src) throws MivenixException {
		// A single entry that is not a JSON object aborts the whole list, and the reviews parsed
		// before it are discarded.
		try {
			for (int i = 0; i < src.length(); i++) {
				Review review = new Review(src.getJSONObject(i));
				reviewList.add(review);
			}
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Gets all reviews.
	 * 
	 * @return Obtain all reviews.
	 */
	public List<Review> get() {
		// Returns the live list in source-array order.
		return reviewList;
	}
}

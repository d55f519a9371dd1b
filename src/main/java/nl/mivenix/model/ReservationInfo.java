package nl.mivenix.model;

import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reservation Info.
 * 
 */
public class ReservationInfo {

	/**
	 * Defines a reservation status code.
	 */
	public static final int ACCEPTED = 1;
	/**
	 * Codes are 0 open, 1 accepted and 2 declined. Since an int field starts at 0, an unrecognized
	 * status reads as OPEN.
	 */
	public static final int DECLINED = 2;
	public static final int OPEN = 0;

	private int price;

	private Product product;

	private int statusCode;

	private String id;

	private Establishment establishment;

	private TimeSlot timeslot;

	private String status;

	private String createdBy;

	private String target;

	/**
	 * Constructs a reservation info from a JSON object.
	 * 
	 * @param src the JSON object.
	 * @throws MivenixException if it contains an invalid reservation info.
	 */
	public ReservationInfo(JSONObject src) throws MivenixException {
		try {
			id = JSONUtil.getString("id", src);
			// "account" and "timeslot" must be present as JSON objects; otherwise getJSONObject
			// throws and the error is rethrown as MivenixException.
			establishment = new Establishment(src.getJSONObject("account"));
			timeslot = new TimeSlot(src.getJSONObject("timeslot"));
			status = JSONUtil.getString("status", src);

			createdBy = JSONUtil.getString("createdBy", src);
			target = JSONUtil.getString("target", src);

			// Must run after status is read; it also reassigns status with the same value.
			setStatusCode(status);

			Logger.print("issue: ReservationInfo " + id + " status=" + status);
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Gets the id.
	 * 
	 * @return Obtains the id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the product.
	 * 
	 * @return the product.
	 */
	public Product getProduct() {
		return product;
	}

	public Establishment getEstablishment() {
		return establishment;
	}

	/**
	 * Gets the time slot.
	 * 
	 * @return the time slot.
	 */
	public TimeSlot getTimeslot() {
		return timeslot;
	}

	/**
	 * Gets the status code.
	 * 
	 * @return Obtains the status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Sets the status code.
	 * 
	 * @param status the status code.
	 */
	public void setStatusCode(String status) {
		// Matching ignores case. Any other value, including null, keeps the previous code but
		// still replaces the stored status.
		if ("open".equalsIgnoreCase(status)) {
			statusCode = OPEN;
		} else if ("accepted".equalsIgnoreCase(status)) {
			statusCode = ACCEPTED;
		} else if ("declined".equalsIgnoreCase(status)) {
			statusCode = DECLINED;
		}
		this.status = status;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getTarget() {
		return target;
	}

}

package nl.mivenix.model;

import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONObject;

public class Reservation {

	private int statusCode;

	private String id;

	private String accountId;

	private String message;

	private String timeSlot;

	private String status;

	/**
	 * Construct a reservation.
	 * 
	 * @param obj containing a reservation.
	 * @throws MivenixException an invalid reservation.
	 */
	public Reservation(JSONObject obj) throws MivenixException {

		// The id comes from "id" and falls back to "reservationId" when that is empty.
		id = JSONUtil.getString("id", obj);
		if (StringUtils.isEmpty(id))
			id = JSONUtil.getString("reservationId", obj);

		accountId = JSONUtil.getString("accountId", obj);
		message = JSONUtil.getString("message", obj);
		timeSlot = JSONUtil.getString("timeslot", obj);
		status = JSONUtil.getString("status", obj);
		// Also stores the status string. An unrecognized status leaves the code at the int default
		// 0, which equals ReservationInfo.OPEN.
		setStatusCode(status);

		Logger.print("issue: Reservation " + id + " status=" + status);
	}

	/**
	 * Gets the time slot.
	 * 
	 * @return a time slot.
	 */
	public String getTimeSlot() {
		return timeSlot;
	}

	/**
	 * Gets the account id.
	 * 
	 * @return the account id.
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the status.
	 * 
	 * @return Obtains the status.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Gets the status code.
	 * 
	 * @return the status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Sets the status code.
	 * 
	 * @param status the status.
	 */
	public void setStatusCode(String status) {
		// Matching ignores case. Any other value, including null, keeps the previous code but
		// still replaces the stored status.
		if ("open".equalsIgnoreCase(status)) {
			statusCode = ReservationInfo.OPEN;
		} else if ("accepted".equalsIgnoreCase(status)) {
			statusCode = ReservationInfo.ACCEPTED;
		} else if ("declined".equalsIgnoreCase(status)) {
			statusCode = ReservationInfo.DECLINED;
		}
		this.status = status;
	}

}

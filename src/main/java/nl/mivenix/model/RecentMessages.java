package nl.mivenix.model;

import java.util.ArrayList;

import nl.mivenix.api.MivenixException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Recent Messages.
 * 
 * 
 */
public class RecentMessages {

	/**
	 * List of recent messages.
	 */
	private ArrayList<RecentMessage> messages = new ArrayList<>();

	/**
	 * Constructs a message list.
	 * 
	 * @param src the message list object.
	 * @throws MivenixException If the message list cannot be constructed.
	 */
	public RecentMessages(JSONArray src) throws MivenixException {
		// Entries flagged bad are dropped, so the list can be shorter than the source array.
		for (int i = 0; i < src.length(); i++) {
			try {
				RecentMessage msg = new RecentMessage(src.getJSONObject(i));
				if (!msg.isBad())
					messages.add(msg);
			} catch (JSONException e) {
				// One entry that is not a JSON object aborts the whole list; no partial result is
				// kept.
				throw new MivenixException(e);
			}
		}
	}

	/**
	 * Gets recent messages.
	 * 
	 * @return Obtains recent messages.
	 */
	public ArrayList<RecentMessage> get() {
		// Returns the live list, so changes made by the caller change this object.
		return messages;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (RecentMessage msg : messages) {
			sb.append(msg.toString());
		}
		return sb.toString();
	}
}

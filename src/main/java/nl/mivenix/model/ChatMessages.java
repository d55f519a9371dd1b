package nl.mivenix.model;

import java.util.ArrayList;

import nl.mivenix.api.MivenixException;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatMessages {
	private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

	/**
	 * One element that isn't a JSON object aborts the whole list with MivenixException. An empty
	 * array gives an empty list.
	 */
	public ChatMessages(JSONArray src) throws MivenixException {

		for (int i = 0; i < src.length(); i++) {
			try {
				ChatMessage msg = new ChatMessage();
				msg.update(src.getJSONObject(i));
				messages.add(msg);		
			} catch (JSONException e) {
				throw new MivenixException(e);
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes through it affect this object.
	 */
	public ArrayList<ChatMessage> get() {
		return messages;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ChatMessage cm : messages ) {
			sb.append(cm.toString());
		}		
		return sb.toString();
	}
	
}

/*
 * Holds one chat message parsed from server JSON: sender, text, type, optional reservation payload
 * and a timestamp kept in a MivenixDate, whose string form is copied into dateTime. equals and
 * hashCode use a cached hash built from message, dateTime, type, message id and payload id. The
 * cached hash is recomputed only by the update methods, setDate and setTimestamp, so setMessage,
 * setPayload and setMessageType leave it unchanged until one of those runs. Whether the sender is
 * the current user is decided against the data store.
 */
package nl.mivenix.model;

import java.util.Date;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

	
	private String dateTime = "";
	private boolean isMe;
	private String message;
	/**
	 * The singleton is captured once here, and update reads the current user from it.
	 */
	private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
	private String id;
	private boolean isTyping = false;
	private String msgId;
	private String messageType = "";
	private ChatMessagePayload payload;
	private MivenixDate tDate = new MivenixDate(null);
	/**
	 * Holds 0 until updateHash first runs.
	 */
	private int hashcode;

	public ChatMessage(){
		dateTime = tDate.toString();
	}
	
	/**
	 * Replaces tDate entirely, so the timestamp and dateTime always come from the same parse.
	 */
	private void formatDate(String d) {
		tDate = new MivenixDate(d);
		this.dateTime = tDate.toString();
	}

	public void updateHash() {
		this.hashcode = toHashCode();
	}
	
	public void update(JSONObject src) {

		this.msgId = JSONUtil.getString("id", src);
		this.message = JSONUtil.getString("message", src);
		this.id = JSONUtil.getString("sentBy", src);
		this.messageType = JSONUtil.getString("type", src);
		this.formatDate(JSONUtil.getString("createdAt", src));

		// isMe is only ever set to true here. When the sender differs, it keeps whatever value it
		// had before.
		if (mivenixDataStore.getMe() != null) {
			if (mivenixDataStore.getMe().getId().equals(this.id)) {
				this.isMe = true;
			}
		}

		this.isTyping = false;

		// A missing or non-object "payload" throws JSONException, which leaves payload null.
		try {
			payload = new ChatMessagePayload(src.getJSONObject("payload"));
		}catch(JSONException e) {
			payload = null;
		}
		
		// Runs last, so the hash includes the payload id just parsed.
		updateHash();
	}

	/**
	 * With a non-null emptyMessageValue, this does a lighter update: type, date and payload are
	 * kept, isMe is forced false, and an empty text is replaced. For example, an empty "message"
	 * with the value "(photo)" stores "(photo)".
	 */
	public void update(JSONObject src, String emptyMessageValue) {

		if (emptyMessageValue == null) {
			this.update(src);
		} else {
			this.message = JSONUtil.getString("message", src);
			this.msgId = JSONUtil.getString("id", src);

			if (StringUtils.isEmpty(this.message)) {
				this.message = emptyMessageValue;
			}

			this.isMe = false;
			this.isTyping = false;
			this.id = JSONUtil.getString("sentBy", src);
			
			updateHash();
		}
	}

	public boolean hasPayload() {
		return payload!=null;
	}
	
	public ChatMessagePayload getPayload() {
		return payload;
	}

	public void setPayload(ChatMessagePayload payload) {
		this.payload = payload;
	}
	
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	
	public String getMessageType(){
		return messageType;
	}
	
	public boolean isCheersReservation() {
		return this.messageType.equals("cheersReservation");
	}
	
	public boolean isCheersReservationUpdate() {
		return this.messageType.equals("cheersReservationUpdate");
	}

	public void setTyping(boolean status) {
		this.isTyping = status;
	}

	public boolean getTyping() {
		return this.isTyping;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getIsMe() {
		return this.isMe;
	}

	public void setMe(boolean isMe) {
		this.isMe = isMe;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
		// Clears the typing flag but does not refresh the cached hash.
		this.isTyping = false;
	}

	public String getDate() {
		return dateTime;
	}

	public void setDate(String dateTime) {
		this.dateTime = dateTime;
		updateHash();
	}

	public JSONObject getJSON() throws MivenixException {
		// Serializes only the sender id and text. Type, date and payload are not sent.
		return JSONUtil.createObject("userId", this.id, "message", this.message);
	}

	public void setTimestamp(Date d) {
		tDate.setTimestamp(d);
		updateHash();
	}

	public Date getTimestamp() {
		return tDate.getTimestamp();
	}

	public boolean isMinutesAgo(int minutes, Date d) {
		return tDate.isMinutesAgo(minutes, d);
	}

	@Override
	public boolean equals(Object obj) {
		ChatMessage other = (ChatMessage) obj;
		
		// Two messages count as equal when their cached hashes match, so any hash collision also
		// counts as equal.
		return (other!=null) && (this.hashcode == other.hashCode());
	}

	@Override
	public int hashCode() {
		return hashcode;
	}

	/**
	 * HashCodeBuilder accepts null fields. The payload id is added only when a payload exists.
	 */
	private int toHashCode() {
		HashCodeBuilder b = new HashCodeBuilder();
		
		b.append(message);
		b.append(dateTime);
		b.append(messageType);
		b.append(msgId);
		if (payload!=null) {
			b.append(payload.getId());
		}
		
		return b.toHashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Null text or sender are left out, while the typing flag is always printed.
		sb.append("{typing="+this.isTyping);
		if (this.message!=null) {
			sb.append(",message=").append(message);
		}
		if (this.id!=null) {
			sb.append(",id=").append(id);
		}
		sb.append("}");
	
		return sb.toString();
	}
	
}

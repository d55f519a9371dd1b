/*
 * Holds one incoming video-chat invitation taken from a notification payload. The sender comes
 * from "userId" and the room from "matchId". The recipient is always the logged-in user, read from
 * the MivenixDataStore singleton. The timestamp is whatever the caller supplies.
 */
package nl.mivenix.model;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class VideoMatch {
    private String title;
    private String sentBy;
    private String sentTo;
    private String roomId;

    private Long timestamp;

    public VideoMatch(JSONObject obj, Long timestamp) {
        this.sentBy = JSONUtil.getString("userId", obj);
        this.roomId = JSONUtil.getString("matchId", obj);
        // Requires a current user in the data store when the object is built; if getMe() returns
        // null, this line throws a NullPointerException.
        this.sentTo = MivenixDataStore.getInstance().getMe().getId();
        this.title = JSONUtil.getString("tile", obj);
        this.timestamp = timestamp;
    }

    public String getTitle() { return title; }
    public String getSentBy() { return sentBy; }
    public String getSentTo() { return sentTo; }
    public String getRoomId() { return roomId; }
    public Long getTimestamp() { return timestamp; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{sentBy=").append(sentBy);
        sb.append(",sentTo=").append(sentTo);
        sb.append(",roomId=").append(roomId);
        sb.append(",timestamp=").append(timestamp);
        sb.append("}");
        return sb.toString();
    }
}

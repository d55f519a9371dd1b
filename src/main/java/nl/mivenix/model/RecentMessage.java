/*
 * Represents the latest message of a conversation, parsed from JSON along with the sender's name
 * and images. Identity is tied to the match: equals compares only matchId, and the hash, computed
 * once at construction, is built from matchId alone. Two messages of the same match therefore
 * count as equal, and a hash-based set keeps one per match. Ordering through compareTo puts the
 * newest message first.
 */
package nl.mivenix.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

public class RecentMessage implements Comparable<RecentMessage> {

	private String createdAt;
	private String updatedAt;
	private String id;
	private String status;
	private SentByInfo sentByInfo;
	private String sentBy;
	private String sentTo;
	private String message;
	private String matchId;
    /**
     * Cached in the constructor; matchId has no setter, so the value stays consistent with equals.
     */
    private int hashcode;
    private Date created;
    /**
     * Flags a message whose sender and recipient ids are identical.
     */
    private boolean isBad;
	
	public RecentMessage(JSONObject src) throws MivenixException {
		createdAt = JSONUtil.getString("createdAt", src);
		updatedAt = JSONUtil.getString("updatedAt", src);
		id = JSONUtil.getString("id", src);
		status = JSONUtil.getString("status", src);
		JSONObject sentByJSONObject = JSONUtil.getObject("sentByInfo", src);
		sentByInfo = new SentByInfo(sentByJSONObject);
		sentBy = JSONUtil.getString("sentBy", src);
		sentTo = JSONUtil.getString("sentTo", src);
		message = JSONUtil.getString("message", src);
		matchId = JSONUtil.getString("matchId", src);
        // Must run after matchId is assigned above, since the hash is derived from it.
        hashcode = toHashCode();  
        created = new MivenixDate(createdAt).getTimestamp();
        isBad = sentBy.equals(sentTo);
	}
	
	
	// ----- GETTERS ------ //
	
	
	public String getCreatedAt() {
		return createdAt;
	}
	
	
	public String getUpdatedAt() {
		return updatedAt;
	}
	
	
	public String getStatus() {
		return status;
	}
	
	
	public String getId() {
		return id;
	}
	
	
	public String getSentBy() {
		return sentBy;
	}
	
	
	public String getFirstName() {
		return sentByInfo.getFirstName();
	}
	
	
	/**
	 * Returns the sender's first image, or null when the sender has none.
	 */
	public Image getSentByImage() {		
		ArrayList<Image> images = sentByInfo.getImages();
		return images.isEmpty() ? null : images.get(0);
	}
	
	
	public String getSentTo() {
		return sentTo;
	}
	
	
	public String getMessage() {
		return message;
	}
	
	
	public String getMatchId() {
		return matchId;
	}

	
	public boolean isBad() {
		return isBad;
	}
	
	
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();    	
    	sb.append("{id=").append(id);        
    	sb.append(",status=").append(status);
    	sb.append(",sentBy=").append(sentBy);
    	sb.append(",sentTo=").append(sentTo);
    	sb.append(",message=").append(message);
    	sb.append(",matchId=").append(matchId);
    	sb.append(",sentBy={").append(sentByInfo.toString()).append("}");
    	sb.append(",hashcode=").append(hashcode);
    	sb.append("}\n");
    	return sb.toString();
    }	
	
	
    private int toHashCode() {
        HashCodeBuilder b = new HashCodeBuilder();
        b.append(matchId);
        return b.toHashCode();
    }
    
    
    @Override
    public int hashCode() {
        return hashcode;
    }
    
    
    @Override
    public boolean equals(final Object obj) {
    	RecentMessage other = (RecentMessage) obj;
        return (other!=null && Objects.equals(matchId, other.getMatchId()));
    }
    
    
    public Date getTimestamp() {
    	return created;
    }


	@Override
	public int compareTo(RecentMessage other) {
		// The arguments are reversed relative to natural order, giving descending time: a message
		// created later sorts before an earlier one.
		return other.getTimestamp().compareTo(created);
	}
	
	
	
}

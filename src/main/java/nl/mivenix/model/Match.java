/*
 * Turns a JSON match record into a Match, keeping the raw timestamps, status and participant ids.
 * It picks out the other participant by comparing each id with the current user's id from the
 * shared data store, which must already hold the current user when a Match is built. A second
 * constructor reuses the first and then overrides the id, user id and status from differently
 * named fields.
 */
package nl.mivenix.model;

import java.util.ArrayList;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A match between users parsed from JSON. The other user's id is worked out against the current
 * user held in MivenixDataStore.
 */
public class Match {
	/**
	 * Shared singleton, read in both constructors to exclude the current user's id.
	 */
	private MivenixDataStore mivenixDataStore  = MivenixDataStore.getInstance();

	private String createdAt;
	private String updatedAt;
	private String createdBy;
	private String id;
	private String status;
	private ArrayList<String> userIds;
	private String userId;
	private MivenixDate tDate;

	
	public Match(JSONObject src) throws MivenixException {
		createdAt = JSONUtil.getString("createdAt", src);
		updatedAt = JSONUtil.getString("updatedAt", src);
		createdBy = JSONUtil.getString("createdBy", src);
		id = JSONUtil.getString("id", src);
		status = JSONUtil.getString("status", src);
		userIds = new ArrayList<String>();
		if (src.has("users")) {
			JSONArray arr = JSONUtil.getArray("users", src);
			for (int i = 0; i < arr.length(); i++) {
				try {
					userIds.add(arr.getString(i));
				} 
				catch (JSONException e) {
					throw new MivenixException(e);
				}
			}
		}
		// Takes the first id that is not the current user's; with no users, or only the current
		// user, userId stays null.
		for (String user : userIds) {
			if (!user.equals(mivenixDataStore.getMe().getId())) {
				userId = user;
				break;
			}
		}
		tDate = new MivenixDate(createdAt);
	}

	
	public Match(JSONObject src, String content) throws MivenixException {
		this(src);
		userId = JSONUtil.getString("userId", src);
		id = JSONUtil.getString("matchId", src);
		
		
		// There is no break here, so with several other users the id ends as the last one that is
		// not the current user.
		if (src.has("users")) {
			JSONArray users = JSONUtil.getArray("users", src);
			for (int i = 0; i < users.length(); i++) {
				try {
					String s = users.getString(i);
					if (!s.equals(mivenixDataStore.getMe().getId())) {
						id = s;
					}
				} 
				catch (JSONException e) {
					throw new MivenixException(e);
				}				
			}			
		}
		
		
		
		// In this form the status is replaced by the "title" field.
		status = JSONUtil.getString("title", src);
	}
	
	
	/**
	 * New while the creation is less than one day ago.
	 */
	public boolean isNew() {
		return tDate.isDaysAgo(1); 
	}
	

	public String getCreatedAt() {
		return createdAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getStatus() {
		return status;
	}

	
	public void setStatus(String status) {
		this.status = status;
	}

	
	public String getId() {
		return id;
	}

	
	public ArrayList<String> getUserIds() {
		return userIds;
	}


	public String getUserId() {
		return userId;
	}


	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{id=").append(id);
		sb.append(",{users=").append(userIds.toString()).append("}");
		sb.append(",status=").append(status);
		sb.append("}");
		return sb.toString();
	}
	
	
	@Override
	public int hashCode() {
		int hash = 7;
        // Same polynomial scheme as String.hashCode but seeded with 7; for id "ab": 7*31+97=314,
        // then 314*31+98=9832.
        int n = id.length();
        for (int i = 0; i < n; i++) {
        	hash = hash*31+ id.charAt(i);
        }
        return hash;  
	}
	
}

/*
 * Builds a list of Match objects from a JSON array, aborting with MivenixException on the first
 * entry that is not an object, and offers lookup by the other user's id.
 */
package nl.mivenix.model;

import java.util.ArrayList;

import nl.mivenix.api.MivenixException;

import org.json.JSONArray;
import org.json.JSONException;

public class Matches {
		
	
	private ArrayList<Match> matches;
	
	
	public Matches(JSONArray src) throws MivenixException {
		matches = new ArrayList<Match>();
		Match match;
		for (int i = 0; i < src.length(); i++) {
			try {
				match = new Match(src.getJSONObject(i));
				matches.add(match);
			} 
			catch (JSONException e) {
				throw new MivenixException(e);
			}
		}
	}

	
	public ArrayList<Match> get() {
		return matches;
	}

	
	@Override
	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	for (Match match : matches) {
    		sb.append(match.toString());
    	}		
    	return sb.toString();
    }


	/**
	 * Linear scan returning the first match whose other user is userId, or null; userId must be
	 * non-null.
	 */
	public Match findByUserId(String userId) {		
		for (Match m : matches) {
			if (userId.equals(m.getUserId())) {
				return m;
			}
		}
		return null;
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
        // Order-sensitive: the same matches in another order give a different hash.
        for(Match m : matches) {
            hash = hash*31 + m.hashCode();
        }		
		return hash;
	}
	
}

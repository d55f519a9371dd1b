/*
 * Parses the "data" array of a JSON object into Cheers entries, and throws MivenixException only
 * when "data" is missing. Elements that aren't objects, or that Cheers rejects, are skipped, so a
 * three-element array with one imageless entry yields two. equals and hashCode both follow list
 * order.
 */
package nl.mivenix.model;

import java.util.ArrayList;
import java.util.List;

import nl.mivenix.api.MivenixException;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheersList {

	private List<Cheers> cheersList;

	public CheersList(JSONObject src) throws MivenixException {

		JSONArray cheersArray;

		try {
			cheersArray = src.getJSONArray("data");
		} catch (JSONException e) {
			throw new MivenixException(e);
		}

		cheersList = new ArrayList<Cheers>();

		for (int i = 0; i < cheersArray.length(); i++) {
			try {
				Cheers cheers = new Cheers(cheersArray.getJSONObject(i));
				cheersList.add(cheers);
			} catch (JSONException e) {
				// Skipping keeps one bad entry from discarding the whole list.
				continue;
			} catch (MivenixException e) {
				continue;
			}
		}
	}

	public List<Cheers> get() {
		return this.cheersList;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder();
		
		for (Cheers c : this.cheersList) {
			hcb.append(c.hashCode());
		}
		
		return hcb.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj != null) {

			if (obj instanceof CheersList) {
				CheersList o = (CheersList) obj;

				List<Cheers> oList = o.get();
				
				// The comparison depends on order: the same entries in a different order are not
				// equal.
				if ( oList.size() == this.cheersList.size() ) {
					
					for(int i = 0; i < oList.size(); i++ ) {
						Cheers mine = this.cheersList.get(i);
						if (!oList.get(i).equals(mine)) {
							return false;
						}
					}
					return true;
				}
			}
		}

		return false;
	}

}

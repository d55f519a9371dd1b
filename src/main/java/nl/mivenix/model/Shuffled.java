package nl.mivenix.model;

import java.util.ArrayList;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * shuffled shrinks as entries are popped. stack keeps every accepted entry in its original order
 * so that push can step back.
 */
public class Shuffled {

	private ArrayList<Shuffle> shuffled = new ArrayList<>();

	private ArrayList<Shuffle> stack = new ArrayList<>();

	private int initialSize;

	/**
	 * Constructs a list of shuffled.
	 * 
	 * @param src a JSON array containing objects.
	 */
	public Shuffled(JSONArray src) {
		Shuffle shuffle;
		for (int i = 0; i < src.length(); i++) {
			try {
				JSONObject obj = src.getJSONObject(i);
				shuffle = new Shuffle(obj);
				// Entries whose id is in the data store's shuffle filter are skipped. Parse
				// failures are logged and skipped, never thrown.
				if (!MivenixDataStore.getInstance().getShuffleFilter()
						.containsKey(shuffle.getId())) {
					shuffled.add(shuffle);
					stack.add(shuffle);
				}
			} catch (MivenixException | JSONException e) {
				Logger.print(e.getMessage());
			}
		}
		// Counts accepted entries only, taken before any pop.
		initialSize = shuffled.size();
	}

	/**
	 * Gets shuffled data.
	 * 
	 * @return Obtains shuffled data.
	 */
	public ArrayList<Shuffle> getShuffled() {
		return shuffled;
	}

	/**
	 * Gets the number of shuffled data.
	 * 
	 * @return the number of shuffled data.
	 */
	public int getShuffleCount() {
		return shuffled.size();
	}

	/**
	 * Gets initial size.
	 * 
	 * @return Obtains initial size.
	 */
	public int getInitialSize() {
		return initialSize;
	}

	/**
	 * Gets Shuffle.
	 * 
	 * @param index position.
	 * @return A shuffle.
	 */
	public Shuffle get(int index) {
		Shuffle s = null;
		if ((index >= 0) && (index < shuffled.size())) {
			s = shuffled.get(index);
		}
		return s;
	}

	/**
	 * Peeks a shuffle.
	 * 
	 * @param index position.
	 * @return A shuffle.
	 */
	public Shuffle peek(int index) {
		// No bounds check here, unlike get and pop; an out-of-range index throws.
		return stack.get(index);
	}

	/**
	 * Pops a shuffle.
	 * 
	 * @param index the position.
	 * @return a shuffle.
	 */
	public Shuffle pop(int index) {
		Shuffle s = null;
		if ((index >= 0) && (index < shuffled.size())) {
			s = shuffled.get(index);
			shuffled.remove(index);
		}
		return s;
	}

	/**
	 * Pushes a shuffle.
	 * 
	 * @return a shuffle.
	 */
	public Shuffle push() {
		int index;
		// Throws if shuffled is empty. This finds the head in stack and reinserts the entry before
		// it, e.g. stack [A,B,C] and shuffled [C] gives [B,C]. If the head is first in stack,
		// nothing is added.
		Shuffle cur = shuffled.get(0);

		for (index = 0; index < stack.size(); index++) {
			Shuffle s = stack.get(index);
			if (s.equals(cur)) {
				break;
			}
		}
		if (index > 0) {
			shuffled.add(0, stack.get(index - 1));
		}
		return shuffled.get(0);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Shuffle shuffle : shuffled) {
			sb.append("[").append(shuffle).append("]");
		}
		sb.append("}");
		return sb.toString();
	}
}

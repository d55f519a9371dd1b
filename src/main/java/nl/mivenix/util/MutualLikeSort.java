package nl.mivenix.util;

import java.util.ArrayList;
import java.util.List;

public class MutualLikeSort {

	private ArrayList<String> result;
	
	public MutualLikeSort(List<String> in, int target) {
		result = new ArrayList<String>();
		sort(in,target,0);
	}
	
	/**
	 * Adds words while the running length stays below target, drops words of target length or more and
	 * retries the rest. With target 10, [abcd, efgh, ij] gives abcd and efgh, then ij on a second
	 * pass.
	 */
	private void sort(List<String> in, int target, int offset) {
		int length=0;
		ArrayList<String> closed = new ArrayList<String>();
		while ((offset<in.size()) && (length<target)) {
			String word  = in.get(offset);
			int wordLength = word.length();
			if (wordLength >= target) {
			} else {
				if (length+wordLength<target) {
					result.add(word);
					length+=wordLength;
				} else {
					closed.add(word);
				}
			}
			offset++;
		}
		if (!closed.isEmpty()) {
			sort(closed,target,0);
		}
	}
	
	public ArrayList<String> get() {
		return result;
	}
	
	
	
	
}

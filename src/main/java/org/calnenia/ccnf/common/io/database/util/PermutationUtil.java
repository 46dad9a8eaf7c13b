package org.calnenia.ccnf.common.io.database.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class creates permutations of an array.
 * 
 */
public final class PermutationUtil<T> {
	
	/**
	 * The constructor.
	 */
	public PermutationUtil() {
		super();
	}
	
	/**
	 * Returns every selection of inLength elements from inList, in their original order, each
	 * prefixed by inPreamble. The result is empty when inList is shorter. For example, [a,b,c]
	 * with length 2 gives [a,b], [a,c], [b,c].
	 */
	public List<List<T>> generatePermutationsForFixedLength(final List<T> inPreamble, final List<T> inList,
			final int inLength) {
		final List<List<T>> listListResult = new ArrayList<>();
		
		if (inList.size() == inLength) {
			final List<T> tmpList = new ArrayList<>(inPreamble);
			tmpList.addAll(inList);
			listListResult.add(tmpList);
		} else if ((inList.size() > inLength) && !inList.isEmpty()) {
			// Works on copies, so the caller's lists are never modified. This includes the
			// fixed-size list from Arrays.asList.
			final List<T> inListClone = new ArrayList<>(inList);
			final List<T> inPreambleClone = new ArrayList<>(inPreamble);
			final T tmpRemoved = inListClone.remove(0);
			inPreambleClone.add(tmpRemoved);
			listListResult.addAll(this.generatePermutationsForFixedLength(inPreambleClone, inListClone, inLength - 1));
			listListResult.addAll(this.generatePermutationsForFixedLength(inPreamble, inListClone, inLength));
		}
		
		return listListResult;
	}
	
	/**
	 * Generates permutations of an array.
	 * 
	 * @param inObjectArray array of objects
	 * @return list of all permutations of length n (n is the length of the given array) and all shorter permutations
	 *         down to length two
	 */
	@SafeVarargs
	public final List<List<T>> generatePermutations(final T... inObjectArray) {
		final List<List<T>> listListResult = new ArrayList<>();

		if (null == inObjectArray) {
			throw new IllegalArgumentException("wordArray was null");
		}
		if (inObjectArray.length >= 2) {

			final List<T> tmpList = Arrays.asList(inObjectArray);
			final int tmpSize = tmpList.size();
			// Longest selections come first, down to length 2. Three elements give 1 + 3 = 4
			// lists, and fewer than two elements give an empty list.
			for (int i = tmpSize; i > 1; i--) {
				listListResult.addAll(this.generatePermutationsForFixedLength(new ArrayList<>(), tmpList, i));
			}

		}

		return listListResult;
	}
	
}

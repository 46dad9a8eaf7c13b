package org.calnenia.ccnf.common.io.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class that is used for calculating permutations.
 *
 * @param <T> the type of the elements
 */
final class PermutationUtil<T> {

    /**
     * Expects a word array and generates all permutations with a size > 1.
     * 
     * @param wordArray the element array
     * @return a list containing all permutations
     */
    List<List<T>> generatePermutations(final T[] wordArray) {
        // Null is rejected; an array with fewer than two elements gives an empty list.
        if (wordArray == null) {
            throw new IllegalArgumentException("wordArray was null");
        }

        final List<List<T>> localList = new ArrayList<>();
        if (wordArray.length < 2) {
            return localList;
        }

        final List<T> inputList = Arrays.asList(wordArray);
        // Produces every subset that keeps the original element order, longest first, down to
        // length 2. Example: [a, b, c] gives [a, b, c], [a, b], [a, c], [b, c].
        for (int tokenCount = inputList.size(); tokenCount > 1; tokenCount--) {
            localList.addAll(generatePermutationsForFixedLength(new ArrayList<>(), inputList, tokenCount));
        }
        return localList;
    }

    /**
     * Generates all permutations for the given list and the specified size.
     * 
     * @param prefix the prefix
     * @param localList the elements that should be scrambled
     * @param size the size of the permutations that should be generated
     * @return the list of permutations
     */
    List<List<T>> generatePermutationsForFixedLength(final List<T> prefix, final List<T> localList, final int size) {
        final List<List<T>> result = new ArrayList<>();

        if (localList.size() == size) {
            // exit condition: the list size is just as long as it should be
            final List<T> combinedList = new ArrayList<>(prefix);
            combinedList.addAll(localList);
            result.add(combinedList);
        } else if (localList.size() > size && !localList.isEmpty()) {
            // when the list size is larger than given, either move the first element into the prefix or skip it
            final List<T> newList = new ArrayList<>(localList);
            final List<T> prefixList = new ArrayList<>(prefix);
            // Each element is either moved into the prefix, leaving one fewer slot, or skipped. A
            // branch ends when the remaining elements exactly fill the slots, and yields nothing
            // when too few remain.
            final T firstElement = newList.remove(0);

            prefixList.add(firstElement);
            result.addAll(generatePermutationsForFixedLength(prefixList, newList, size - 1));
            result.addAll(generatePermutationsForFixedLength(prefix, newList, size));
        }
        return result;
    }
}

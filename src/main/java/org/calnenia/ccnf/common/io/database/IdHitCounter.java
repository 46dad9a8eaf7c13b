/*
 * Tallies how often an object id is hit and keeps the smallest word index seen among those hits.
 * Instances sort with the most hits first, then by the smaller word index, then by the smaller
 * object id. Because counter and wordIndex feed into equals, hashCode and compareTo, calling
 * increment or updateWordIndex changes how an instance compares and hashes.
 */
package org.calnenia.ccnf.common.io.database;

/**
 * Helper class that counts the hits for an object id and remembers the lowest word index of these hits.
 */
class IdHitCounter implements Comparable<IdHitCounter> {

    private final long objectId;

    private int wordIndex;

    private int counter;

    IdHitCounter(final long inObjectId, final int inWordIndex) {
        this.objectId = inObjectId;
        this.wordIndex = inWordIndex;
        // A new counter already stands for its first hit, so it starts at 1 rather than 0.
        this.counter = 1;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final IdHitCounter other = (IdHitCounter) obj;
        if (this.counter != other.counter)
            return false;
        if (this.wordIndex != other.wordIndex)
            return false;
        if (this.objectId != other.objectId)
            return false;
        return true;

    }

    public long getObjectId() {
        return objectId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (objectId ^ (objectId >>> 32));
        result = prime * result + wordIndex * 17;
        result = prime * result + counter;
        return result;
    }

    public void increment() {
        counter++;
    }

    public void updateWordIndex(final int inOtherWordIndex) {
        // Only a smaller index replaces the stored one: with 4 stored, calls with 2 and then 5
        // leave 2.
        if (inOtherWordIndex < wordIndex) {
            wordIndex = inOtherWordIndex;
        }
    }

    @Override
    public int compareTo(final IdHitCounter other) {
        if (counter != other.counter) {
            // The subtraction is reversed so higher counts sort first: this counter 3 against
            // another of 1 gives 1 - 3 = -2, placing the 3-hit entry ahead.
            return other.counter - counter;
        }
        if (wordIndex != other.wordIndex) {
            return wordIndex - other.wordIndex;
        }
        final long delta = objectId - other.objectId;
        return delta == 0 ? 0 : (delta > 0 ? 1 : -1);
    }

}

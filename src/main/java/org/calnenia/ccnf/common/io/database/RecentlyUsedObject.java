package org.calnenia.ccnf.common.io.database;

/**
 * Helper class for sorting recently used elements.
 * 
 */
class RecentlyUsedObject implements Comparable<RecentlyUsedObject> {

    private final long id;

    private final int counter;

    private final long changeDate;

    /**
     * changeDate is in milliseconds, since compareTo divides the difference by 1000 to compare in
     * seconds.
     */
    RecentlyUsedObject(final long inId, final int inCounter, final long inChangeDate) {
        this.id = inId;
        this.counter = inCounter;
        this.changeDate = inChangeDate;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof RecentlyUsedObject))
            return false;
        final RecentlyUsedObject other = (RecentlyUsedObject) obj;
        if (this.changeDate != other.changeDate)
            return false;
        if (this.counter != other.counter)
            return false;
        if (this.id != other.id)
            return false;
        return true;
    }

    /**
     * @return the id
     */
    public long getId() {
        return this.id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (this.changeDate ^ (this.changeDate >>> 32));
        result = prime * result + this.counter;
        result = prime * result + (int) (this.id ^ (this.id >>> 32));
        return result;
    }

    /**
     * Orders by highest counter first, then by newest change date, then by highest id.
     */
    @Override
    public int compareTo(final RecentlyUsedObject other) {
        if (this == other) {
            return 0;
        }

        // item with most counts should be the first one
        // -> displays most recently used elements
        if (this.counter != other.counter) {
            return other.counter - this.counter;
        }

        // Then, when counter is the same for two objects,
        // prefer the one with the more recent change date (compared in seconds)
        final int dateCompare = Long.compare(other.changeDate / 1000L, this.changeDate / 1000L);
        if (dateCompare != 0) {
            return dateCompare;
        }

        // but if everything fails, compare by id
        return (int) (other.id - this.id);
    }

}

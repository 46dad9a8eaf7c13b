package org.calnenia.ccnf.common.io.database;

import java.util.Locale;

import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.INameProvider;

/**
 * Helper object that associates an object and a score.
 * 
 * @param <T> the type of the object
 */
class ObjectWithScore<T extends INameProvider> implements Comparable<ObjectWithScore<T>> {

    private final long id;

    private final int score;

    private final T object;

    /**
     * @param inScore the score of the object
     * @param inObject the object
     * @param inId the id of the object
     */
    ObjectWithScore(final int inScore, final T inObject, final long inId) {
        // A null object is rejected because compareTo reads its name.
        if (inObject == null) {
            throw new IllegalArgumentException("object was null");
        }
        score = inScore;
        object = inObject;
        id = inId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ObjectWithScore<?>)) {
            return false;
        }
        final ObjectWithScore<?> other = (ObjectWithScore<?>) obj;
        if (score != other.score) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        final T localObject = object;
        if (localObject == null) {
            if (other.object != null) {
                return false;
            }
        } else if (!localObject.equals(other.object)) {
            return false;
        }
        return true;
    }

    /**
     * @return the object
     */
    public T getObject() {
        return object;
    }

    /**
     * @return the score
     */
    public int getScore() {
        return score;
    }

    @Override
    public int hashCode() {
        // Combines the object hash, the score and the low 32 bits of the id, which are the fields
        // equals compares.
        int result = object == null ? 0 : object.hashCode();
        result += 37;
        result = 37 * result + score;
        result = 37 * result + (int) id;
        return result;
    }

    /**
     * Sorts the object in descending order of their score and secondly by their name
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final ObjectWithScore<T> other) {
        if (this == other) {
            return 0;
        }

        // sort in descending order of scores
        final int delta = other.score - score;
        if (delta != 0) {
            return delta;
        }

        // delta is zero: secondly sort by name
        final Locale defaultUiLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        // Names are lower-cased with the display locale, so case does not affect the order, e.g.
        // "apple" sorts before "Banana".
        final int result = object.getName().toLowerCase(defaultUiLocale).compareTo(other.object.getName().toLowerCase(defaultUiLocale));
        if (result != 0) {
            return result;
        }
        // Equal score and name fall back to ascending id order.
        return (int) (id - other.id);
    }

}

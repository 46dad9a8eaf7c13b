package org.calnenia.ccnf.common.io.prefs;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.calnenia.android.common.util.DateNoMilliseconds;

/**
 * A meal.
 */
public class Meal implements Serializable, Comparable<Meal> {

    /**
     * Generated serial UID.
     */
    private static final long serialVersionUID = 7320641218928550767L;

    /**
     * The index of 0:00, or 00:00, or 12:00 am.
     */
    public static final int START_OF_DAY = 0;
    /**
     * The index of 24:00, or (12:00 am in cont. of 11:59 pm).
     */
    public static final int END_OF_DAY = 24 * 60;
    /**
     * Minutes per hour. END_OF_DAY is 24 * 60 = 1440.
     */
    public static final int HOUR_TO_MINUTES = 60;
    /**
     * The name of the meal.
     */
    private String name;
    /**
     * The starting time of a meal, as the number of minutes passed since the start of a day.
     */
    private int startTime;
    /**
     * The ending time of a meal, as the number of minutes passed since the start of a day.
     */
    private int endTime;
    /**
     * The time used for entries of this meal, as the number of minutes passed since the start of a day.
     */
    private int dbTime;

    /**
     * Initializes this instance.
     */
    public Meal() {
        // Starts empty, and setName rejects null. compareTo, equals and hashCode still handle a
        // null name.
        name = "";
    }

    /**
     * Returns the given date with its time of day set to the db time of this meal.
     */
    public Date adjustDateForMeal(final Date date) {
        if (date == null) {
            throw new IllegalArgumentException("date was null");
        }
        // Splits dbTime into hour and minute, e.g. 450 becomes 7:30. The date part is kept. A
        // dbTime of 1440 sets hour 24, which a lenient Calendar rolls over to 00:00 of the next
        // day.
        final int hours = dbTime / HOUR_TO_MINUTES;
        // Uses the default time zone and locale.
        final Calendar adjustedDate = Calendar.getInstance();
        adjustedDate.setTime(date);
        adjustedDate.set(Calendar.HOUR_OF_DAY, hours);
        adjustedDate.set(Calendar.MINUTE, dbTime - hours * HOUR_TO_MINUTES);
        adjustedDate.set(Calendar.SECOND, 0);
        adjustedDate.set(Calendar.MILLISECOND, 0);
        return adjustedDate.getTime();
    }

    /**
     * Sets the end time of this meal. The end time must be higher than the start time. If the end time is smaller, a
     * {@link IllegalArgumentException} will be thrown.
     *
     * @param pEndTime The end time.
     */
    public void setEndTime(final int pEndTime) {
        setEndTime(pEndTime, true);
    }

    /**
     * Sets the start time of this meal, as the number of minutes passed since the start of a day.
     *
     * @param pStartTime The start time.
     */
    public void setStartTime(final int pStartTime) {
        setStartTime(pStartTime, true);
    }

    /**
     * Orders meals as follows: meals without times (start and end both 0) come last. Then meals
     * are ordered by start time, then by end time, then by name, with a null name after any
     * non-null name. dbTime is ignored, which matches equals.
     */
    @Override
    public int compareTo(final Meal pOther) {
        int thisStartTime = startTime;
        int thisEndTime = endTime;
        int otherStartTime = pOther.startTime;
        int otherEndTime = pOther.endTime;
        // 1. meals without any time restrictions should come last
        if (thisStartTime == 0 && thisEndTime == 0 && !(otherStartTime == 0 && otherEndTime == 0)) {
            return 1;
        }
        if (otherStartTime == 0 && otherEndTime == 0 && !(thisStartTime == 0 && thisEndTime == 0)) {
            return -1;
        }
        // 2. compare start time
        final int startTimeCompareValue = thisStartTime - otherStartTime;
        if (startTimeCompareValue != 0) {
            return startTimeCompareValue;
        }
        // 3. compare end time
        final int endTimeCompareValue = thisEndTime - otherEndTime;
        if (endTimeCompareValue != 0) {
            return endTimeCompareValue;
        }
        // 4. compare name
        if (name == null) {
            if (pOther.name == null) {
                return 0;
            }
            return 1;
        }
        if (pOther.name == null) {
            return -1;
        }
        return name.compareTo(pOther.name);
    }

    /**
     * With pDoCheck false, every check is skipped. When checking, the end is compared with the
     * current startTime, so set the start first. End equal to start is allowed only for 0/0, which
     * marks a meal without times.
     */
    public void setEndTime(final int pEndTime, final boolean pDoCheck) {
        if (pDoCheck) {
            if (pEndTime < 0) {
                throw new IllegalArgumentException("endTime was negative");
            }
            if (pEndTime > END_OF_DAY) {
                throw new IllegalArgumentException("endTime contained more than 24 hours");
            }
            if (pEndTime < startTime) {
                throw new IllegalArgumentException("endTime was before start time");
            }
            if (pEndTime == startTime && startTime != 0) {
                throw new IllegalArgumentException("endTime was equal to start time");
            }
        }
        endTime = pEndTime;
    }

    /**
     * The start is not checked against the end time, so set the start before setEndTime(int).
     */
    public void setStartTime(final int pStartTime, final boolean pCheck) {
        if (pCheck) {
            if (pStartTime < START_OF_DAY) {
                throw new IllegalArgumentException("startTime was negative");
            }
            if (pStartTime > END_OF_DAY) {
                throw new IllegalArgumentException("startTime contained more than 24 hours");
            }
        }
        startTime = pStartTime;
    }

    public DateNoMilliseconds adjustDateForMeal(final DateNoMilliseconds date) {
        if (date == null) {
            throw new IllegalArgumentException("date was null");
        }
        final Date adjustedDate = adjustDateForMeal(date.toDate());
        return new DateNoMilliseconds(adjustedDate);
    }

    /**
     * Equality uses start time, end time and name only; dbTime is not compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Meal)) {
            return false;
        }
        final Meal other = (Meal) obj;
        if (startTime != other.startTime || endTime != other.endTime) {
            return false;
        }
        if (name == null) {
            return other.name == null;
        }
        return name.equals(other.name);
    }

    /**
     * Gets the end time of this meal.
     *
     * @return The end time of this meal.
     */
    public int getEndTime() {
        return endTime;
    }

    /**
     * Gets the name of this meal.
     *
     * @return The name of this meal.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the start time of this meal.
     *
     * @return The start time of this meal.
     */
    public int getStartTime() {
        return startTime;
    }

    /**
     * Uses the same fields as equals, so equal meals get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 17;
        int result = 31;
        result = result + endTime;
        result = prime * result + startTime;
        result = result * prime + (name == null ? 0 : name.hashCode());
        return result;
    }

    /**
     * Checks whether the given date matches the meal time. The end time is inclusive, a date that has exactly the end
     * time will match.
     *
     * @param pDate The date with the time contained in the meal end and start time.
     * @return True if the time in pDate matches the time for this meal.
     */
    public boolean matchesTime(final Date pDate) {
        // The start is exclusive and the end inclusive. For a meal from 300 to 600, 5:01 through
        // 10:00 match and 5:00 does not. A start of 0 drops the lower bound, so 0:00 matches. A
        // 0/0 meal matches any time.
        if (pDate == null) {
            throw new IllegalArgumentException("date was null");
        }
        if (startTime == 0 && endTime == 0) {
            // always match
            return true;
        }
        final Calendar calDate = Calendar.getInstance();
        calDate.setTime(pDate);
        // Seconds are ignored, so 10:00:59 counts as minute 600.
        final int dateMinutes = calDate.get(Calendar.HOUR_OF_DAY) * HOUR_TO_MINUTES + calDate.get(Calendar.MINUTE);
        return (startTime == 0 || startTime < dateMinutes) && dateMinutes <= endTime;
    }

    /**
     * dbTime must lie between startTime and endTime. An endTime of 0 removes the upper bound, so a
     * 0/0 meal accepts any value from 0 to 1440. Set start and end before calling this.
     */
    public void setDbTime(final int pDbTime) {
        if (pDbTime < 0) {
            throw new IllegalArgumentException("dbTime was negative");
        }
        if (pDbTime > END_OF_DAY) {
            throw new IllegalArgumentException("dbTime contained more than 24 hours");
        }
        if (pDbTime < startTime) {
            throw new IllegalArgumentException("dbTime was before start time");
        }
        if (pDbTime > endTime && endTime != 0) {
            throw new IllegalArgumentException("dbTime was after end time");
        }
        dbTime = pDbTime;
    }

    /**
     * Sets the name of this meal.
     *
     * @param pName The new name of this meal.
     */
    public void setName(final String pName) {
        if (pName == null) {
            throw new IllegalArgumentException("name was null");
        }
        name = pName;
    }

    @Override
    public String toString() {
        return name;
    }

}

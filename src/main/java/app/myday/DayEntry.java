/*
 * Wraps exactly one of a consumption or a training record as a single day entry, since each
 * constructor rejects null for its argument and sets the other field to null. getMatchingMeal
 * takes the date from whichever record is set, checking training first, and asks the given meal
 * configuration which meal covers that moment.
 */
package app.myday;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;

public class DayEntry {

    /**
     * Non-null only when the entry was built from a consumption; training is then null.
     */
    private final Consumption consumption;
    /**
     * Non-null only when the entry was built from a training; consumption is then null.
     */
    private final Training    training;

    /**
     * Constructor.
     * 
     * @param consumption consumption item for this day entry, may not be null
     */
    public DayEntry(Consumption consumption) {
        super();

        if (consumption == null) {
            throw new IllegalArgumentException("consumption was null");
        }

        this.consumption = consumption;
        this.training = null;
    }

    /**
     * Constructor.
     * 
     * @param training training item for this day entry, may not be null
     */
    public DayEntry(Training training) {
        super();

        if (training == null) {
            throw new IllegalArgumentException("training was null");
        }

        this.consumption = null;
        this.training = training;
    }

    /**
     * @return the consumption
     */
    public Consumption getConsumption() {
        return this.consumption;
    }

    /**
     * Returns null when the record's date is null, without touching mealConfig; once a date
     * exists, mealConfig is dereferenced, so it must not be null then.
     */
    public Meal getMatchingMeal(MealConfig mealConfig) {
        DateNoMilliseconds day = null;
        if (this.training == null) {
            if (this.consumption == null) {
                return null;
            }

            day = this.consumption.getDate();
        } else {
            day = this.training.getDate();
        }

        if (day == null) {
            return null;
        }

        return mealConfig.getMatchingMeal(day.toDate());
    }

    /**
     * @return the training
     */
    public Training getTraining() {
        return this.training;
    }

}

package energy2;

import java.util.List;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.BodyWeight;

/**
 * Day-weighted averaging of body weight records.
 */
public abstract class WeightAverages {

    /**
     * Calculates the weight average of a period. The algorithm assumes a constant weight during each
     * period between two weighings.
     *
     * @param weightList a sorted list of weighings
     * @param startDate  the start of the period
     * @param endDate    the end of the period
     * @param numberOfDaysShould the number of days the result should be valid (must be at least 2)
     * @return the weight average in kg
     */
    public static double averageWeightKg(final List<BodyWeight> weightList, final DateNoTime startDate, final DateNoTime endDate, final int numberOfDaysShould) {

        if (weightList == null) {
            throw new IllegalArgumentException("weightList was null");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("startDate was null");
        }
        if (endDate == null) {
            throw new IllegalArgumentException("endDate was null");
        }
        if (numberOfDaysShould < 2) {
            throw new IllegalArgumentException("numberOfDaysShould was smaller than 2");
        }
        double average = 0.0;

        // With no weighings the 75 kg default is returned. A single weighing is returned as it is,
        // whatever its date.
        if (weightList.isEmpty()) {
            return 75.0;
        }
        // if weightList.size() == 1, we can simply calculate average
        if (weightList.size() == 1) {
            return weightList.get(0).getWeightKg();
        }

        // assure that each day of the period has a weight reference
        if (startDate.before(weightList.get(0).getDate())) {
            // we cheat by changing the date!!
            weightList.get(0).setDate(startDate);
        }

        // The first record may already have had its date moved to startDate above, which changes
        // the caller's object. Here the caller's list shrinks, so it must be modifiable; only the
        // last record is checked.
        if (endDate.before(weightList.get(weightList.size() - 1).getDate())) {
            // remove last weight from list
            weightList.remove(weightList.size() - 1);
            if (weightList.size() == 1) {
                return weightList.get(0).getWeightKg();
            }
        }

        // calculate empty positions by weighting number of days
        BodyWeight last = null;
        DateNoTime from;
        DateNoTime until;
        // Each weight holds from its date until the next weighing, clipped to the period, and is
        // weighted by its days over numberOfDaysShould. Example: 80 kg then 82 kg, day differences
        // 10 and 19, 30 days: 80*10/30 + 82*20/30 = 81.33.
        for (final BodyWeight weight : weightList) {
            if (last != null) {
                from = last.getDate();
                if (from.before(startDate)) {
                    from = startDate;
                }
                until = weight.getDate();
                if (until.after(endDate)) {
                    until = endDate;
                }
                if (until.before(from)) {
                    until = from;
                }
                average += last.getWeightKg() * DateUtil.getDateDifferenceInDays(from.toDate(), until.toDate()) / numberOfDaysShould;
            }
            last = weight;
        }
        // add weight of rest of period until endDate
        if ((last != null) && !endDate.before(last.getDate())) {
            // The +1 counts the end day itself, since the earlier segments stop short of the next
            // weighing's day.
            final int diffDays = DateUtil.getDateDifferenceInDays(last.getDate().toDate(), endDate.toDate()) + 1;
            average += last.getWeightKg() * (diffDays) / numberOfDaysShould;
        }

        return average;
    }


}

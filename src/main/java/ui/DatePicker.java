package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * A date picker for a day in a range of years, shown as the platform's date picker. The chosen day is
 * set and read as a {@link Calendar}.
 */
public class DatePicker extends FrameLayout {

    private final android.widget.DatePicker picker;

    public DatePicker(final Context context) {
        this(context, null);
    }

    public DatePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.picker = new android.widget.DatePicker(context);
        addView(this.picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Limits the choice to the days from 1 January of minYear to 31 December of maxYear. */
    public void setMinMaxYears(final int minYear, final int maxYear) {
        final Calendar min = Calendar.getInstance();
        min.clear();
        min.set(minYear, Calendar.JANUARY, 1);
        final Calendar max = Calendar.getInstance();
        max.clear();
        max.set(maxYear, Calendar.DECEMBER, 31);
        this.picker.setMinDate(min.getTimeInMillis());
        this.picker.setMaxDate(max.getTimeInMillis());
    }

    /** Shows the day of the given calendar. */
    public void setCalendar(final Calendar calendar) {
        this.picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** The chosen day, at the current time of day. */
    public Calendar getCalendar() {
        final Calendar result = Calendar.getInstance();
        result.set(this.picker.getYear(), this.picker.getMonth(), this.picker.getDayOfMonth());
        return result;
    }
}

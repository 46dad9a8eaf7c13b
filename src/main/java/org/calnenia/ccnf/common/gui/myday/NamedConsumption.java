/*
 * Builds a Consumption whose base fields are fixed constants and current timestamps, with an empty
 * comment, and attaches a name and a value; the two-argument constructor sets the value to 0.
 */
package org.calnenia.ccnf.common.gui.myday;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.io.data.Consumption;

/**
 * Consumption object with a name and a value.
 */
class NamedConsumption extends Consumption {
    
    private final String name;
    
    private final double value;
    
    NamedConsumption(final long id, final String n) {
        this(id, n, 0D);
    }
    
    NamedConsumption(final long id, final String n, final double v) {
        // Both timestamps are taken at construction time.
        super(id, 1D, 1L, new DateNoMilliseconds(), new DateNoMilliseconds());
        this.name = n;
        this.value = v;
        setComment("");
    }
    
    /**
     * @return the value
     */
    public double getValue() {
        return this.value;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }
}

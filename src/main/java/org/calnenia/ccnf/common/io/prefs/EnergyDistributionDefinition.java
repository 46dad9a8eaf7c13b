package org.calnenia.ccnf.common.io.prefs;

import java.io.Serializable;

/**
 * The value object for energy distribution definitions (summing up to 100%).
 *
 */
public class EnergyDistributionDefinition implements Serializable {

    /**
     * Fixed so that previously serialized instances still deserialize. Changing it, or the field
     * layout, breaks reading existing serialized data.
     */
    private static final long serialVersionUID = 2174701502849859971L;

    private int carbPercentage;
    private int proteinPercentage;
    private int fatPercentage;

    /**
     * Leaves all three percentages at 0, which is not valid because the sum is not 100.
     */
    public EnergyDistributionDefinition() {
        super();
    }

    /**
     * Each value is range-checked on its own. The sum is not enforced here, so (60, 30, 30)
     * constructs fine but isValid() returns false.
     */
    public EnergyDistributionDefinition(final int _carbPercentage, final int _proteinPercentage, final int _fatPercentage) {
        setCarbPercentage(_carbPercentage);
        setProteinPercentage(_proteinPercentage);
        setFatPercentage(_fatPercentage);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass is never equal to an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EnergyDistributionDefinition other = (EnergyDistributionDefinition) obj;
        return this.carbPercentage == other.carbPercentage && this.proteinPercentage == other.proteinPercentage
                && this.fatPercentage == other.fatPercentage;
    }

    /**
     * Returns the carbohydrate percentage.
     * @return
     *      the carbohydrate percentage (between 0 and 100)
     */
    public int getCarbPercentage() {
        return this.carbPercentage;
    }

    /**
     * Returns the fat percentage.
     * @return
     *      the fat percentage (between 0 and 100)
     */
    public int getFatPercentage() {
        return this.fatPercentage;
    }

    /**
     * Returns the protein percentage.
     * @return
     *      the protein percentage (between 0 and 100)
     */
    public int getProteinPercentage() {
        return this.proteinPercentage;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal definitions hash equally. Example: (55,
        // 15, 30) gives 55 * 961 + 15 * 31 + 30 = 53350.
        int result = this.carbPercentage;
        result = 31 * result + this.proteinPercentage;
        result = 31 * result + this.fatPercentage;
        return result;
    }

    /**
     * Checks whether the sum of the three percentages is exactly 100, i.e. the definition is complete.
     * @return
     *      true if the definition is valid (the sum is exactly 100)
     */
    public boolean isValid() {
        // Each part is at most 100, so the sum cannot exceed 300 and cannot overflow.
        return (this.carbPercentage + this.proteinPercentage + this.fatPercentage) == 100;
    }

    /**
     * Sets the carbohydrate percentage.
     * @param percentage
     *      the carbohydrate percentage (between 0 and 100)
     */
    public final void setCarbPercentage(final int percentage) {
        // The setters are final because the constructor calls them, and an override would run
        // before the subclass is initialised.
        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("carbPercentage invalid");
        }
        this.carbPercentage = percentage;
    }

    /**
     * Sets the fat percentage.
     * @param percentage
     *      the fat percentage (between 0 and 100)
     */
    public final void setFatPercentage(final int percentage) {
        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("fatPercentage invalid");
        }
        this.fatPercentage = percentage;
    }

    /**
     * Sets the protein percentage.
     * @param percentage
     *      the protein percentage (between 0 and 100)
     */
    public final void setProteinPercentage(final int percentage) {
        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("proteinPercentage invalid");
        }
        this.proteinPercentage = percentage;
    }
}

package org.calnenia.ccnf.common.io.prefs;

import org.calnenia.android.common.util.DateNoTime;

/**
 * Class with the settings for the diet assistant (the goal of reaching a specified weight
 * within some time span).
 */
public class DietAssistantConfig {

    /**
     * A new instance is inactive. Until activate succeeds, the weight and energy fields hold the
     * sentinel -1 and both dates are null.
     */
    private boolean active;
    private boolean runForever;
    private double targetWeightKg = -1.0;
    private DateNoTime targetDate;
    private DateNoTime startDate;
    private int basicEnergyNeeds = -1;
    private int jobActivityEnergy = -1;

    /**
     * Activates the assistant with the given settings.
     * @param targetWeightKg
     *      the target weight in kg
     * @param targetDate
     *      the target date to be reached
     * @param startDate
     *      the starting date for the diet
     * @param basicEnergyNeeds
     *      the basic energy needs in kilocalories ("Grundumsatz")
     * @param jobActivityEnergy
     *      the activity related energy in kilocalories in a normal day without sports
     * @param runForever
     *      true if the diet should be calculated in a daily fashion forever without
     *      a final target date
     */
    public void activate(final double targetWeightKg, final DateNoTime targetDate,
            final DateNoTime startDate, final int basicEnergyNeeds, final int jobActivityEnergy,
            final boolean runForever) {
        // Every argument is validated before any field is assigned. A rejected call therefore
        // leaves the previous settings, including the active flag, unchanged.
        if (targetWeightKg <= 0.0) {
            throw new IllegalArgumentException("targetWeightKg was not positive");
        }
        if (targetDate == null) {
            throw new IllegalArgumentException("targetDate was null");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("startDate was null");
        }
        if (basicEnergyNeeds <= 0) {
            throw new IllegalArgumentException("basicEnergyNeeds was not positive");
        }
        // Zero job activity energy is accepted, whereas basic energy needs must be strictly
        // positive.
        if (jobActivityEnergy < 0) {
            throw new IllegalArgumentException("jobActivityEnergy was negative");
        }
        this.active = true;
        this.targetWeightKg = targetWeightKg;
        this.targetDate = targetDate;
        this.startDate = startDate;
        this.basicEnergyNeeds = basicEnergyNeeds;
        this.jobActivityEnergy = jobActivityEnergy;
        this.runForever = runForever;
    }

    /**
     * Deactivates the assistant.
     */
    public void deactivate() {
        // Only the two flags are reset. Target weight, dates and energy values keep their last
        // activated values and are still returned by the getters.
        this.active = false;
        this.runForever = false;
    }

    /**
     * Gets the basic energy needs in kcal ("Grundumsatz").
     * @return
     *      the basic energy needs in kcal ("Grundumsatz")
     */
    public int getBasicEnergyNeedsKcal() {
        return this.basicEnergyNeeds;
    }

    /**
     * Gets the activity related energy in kilocalories in a normal
     * day without sports.
     * @return
     *      the activity related energy in kilocalories in a normal
     *      day without sports
     */
    public int getJobActivityEnergyKcal() {
        return this.jobActivityEnergy;
    }

    /**
     * Gets the starting date for the diet.
     * @return
     *      the starting date for the diet
     */
    public DateNoTime getStartDate() {
        return this.startDate;
    }

    /**
     * Gets the target date to be reached.
     * @return
     *      the target date to be reached
     */
    public DateNoTime getTargetDate() {
        return this.targetDate;
    }

    /**
     * Gets the target weight in kg.
     * @return
     *      the target weight in kg
     */
    public double getTargetWeightKg() {
        // Returns -1.0 if activate has never succeeded.
        return this.targetWeightKg;
    }

    /**
     * Checks whether the assistant is activated.
     * @return
     *      true if the assistant is activated
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Checks whether the assistant runs in daily mode forever without
     * a final target date.
     * @return
     *      true if the assistant runs in daily mode forever
     */
    public boolean isRunningForever() {
        // Since activate sets active together with this flag and deactivate clears both, this is
        // true only while the assistant is active.
        return this.runForever;
    }

}

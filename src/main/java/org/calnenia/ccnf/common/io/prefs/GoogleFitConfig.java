/*
 * Holds one snapshot of the Google Fit sync settings in final fields: whether sync is active,
 * separate transfer modes and flags for weights and trainings, two sync dates and a cache time.
 * The constructor checks only the two transfer modes and stores everything else as given, and the
 * getters only read fields back.
 */
package org.calnenia.ccnf.common.io.prefs;

import java.util.Date;

public class GoogleFitConfig {

	private final boolean active;
	/**
	 * May be null, because the constructor does not check it.
	 */
	private final Date minSyncDate;
	private final GoogleFitTransferMode weightsTransferMode;
	private final boolean keepAppWeightsOnConflict;
	private final GoogleFitTransferMode trainingsTransferMode;
	private final boolean trainings24hRecording;
	private final boolean trainingsIgnoreWithoutEnergy;
	private final boolean trainingsConsiderBasicEnergyNeeds4Trainings;
	/**
	 * Also unchecked and may be null; the Date is stored as passed, not copied.
	 */
	private final Date lastWeightsSyncDate;
	/**
	 * No range check is done; any long, including zero or negative, is kept.
	 */
	private final long maxDbCacheTimeToday;

	public GoogleFitConfig(
			final boolean p_Active,
			final Date p_MinSyncDate,
			final GoogleFitTransferMode p_WeightsTransferMode,
			final boolean p_KeepAppWeightsOnConflict,
			final GoogleFitTransferMode p_TrainingsTransferMode,
			final boolean p_Trainings24hRecording,
			final boolean p_TrainingsIgnoreWithoutEnergy,
			final boolean p_TrainingsConsiderBasicEnergyNeeds4Trainings,
			final Date p_LastWeightsSyncDate,
			final long p_maxDbCacheTimeToday) {
		super();
		// Both transfer modes must be given and fail fast with IllegalArgumentException, while the
		// flags, the cache time and null dates are accepted without checks.
		if (p_WeightsTransferMode == null) {
			throw new IllegalArgumentException("weightsTransferMode was null");
		}
		if (p_TrainingsTransferMode == null) {
			throw new IllegalArgumentException("trainingsTransferMode was null");
		}
		this.active = p_Active;
		this.minSyncDate = p_MinSyncDate;
		this.weightsTransferMode = p_WeightsTransferMode;
		this.keepAppWeightsOnConflict = p_KeepAppWeightsOnConflict;
		this.trainingsTransferMode = p_TrainingsTransferMode;
		this.trainings24hRecording = p_Trainings24hRecording;
		this.trainingsIgnoreWithoutEnergy = p_TrainingsIgnoreWithoutEnergy;
		this.trainingsConsiderBasicEnergyNeeds4Trainings = p_TrainingsConsiderBasicEnergyNeeds4Trainings;
		this.lastWeightsSyncDate = p_LastWeightsSyncDate;
		this.maxDbCacheTimeToday = p_maxDbCacheTimeToday;
	}

	/**
	 * Returns the stored Date object itself, so a caller that mutates it also changes what this
	 * config reports; getMinSyncDate behaves the same way.
	 */
	public Date getLastWeightsSyncDate() {
		return lastWeightsSyncDate;
	}

	public long getMaxDbCacheTimeToday() {
		return maxDbCacheTimeToday;
	}

	/**
	 * @return the minSyncDate
	 */
	public Date getMinSyncDate() {
		return minSyncDate;
	}

	/**
	 * Never null here or in getWeightsTransferMode, because the constructor rejects null modes.
	 */
	public GoogleFitTransferMode getTrainingsTransferMode() {
		return trainingsTransferMode;
	}

	public GoogleFitTransferMode getWeightsTransferMode() {
		return weightsTransferMode;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @return the keepAppWeightsOnConflict
	 */
	public boolean isKeepAppWeightsOnConflict() {
		return keepAppWeightsOnConflict;
	}

	/**
	 * @return the trainings24hRecording
	 */
	public boolean isTrainings24hRecording() {
		return trainings24hRecording;
	}

	/**
	 * @return the trainingsConsiderBasicEnergyNeeds4Trainings
	 */
	public boolean isTrainingsConsiderBasicEnergyNeeds4Trainings() {
		return trainingsConsiderBasicEnergyNeeds4Trainings;
	}

	/**
	 * @return the trainingsIgnoreWithoutEnergy
	 */
	public boolean isTrainingsIgnoreWithoutEnergy() {
		return trainingsIgnoreWithoutEnergy;
	}
}

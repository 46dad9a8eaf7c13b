/*
 * Adds a diet assistant's settings to the common Event data: basic energy needs, a target date, a
 * target weight in kilograms and a run state. Each setter stores its argument unchecked.
 */
package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.util.DateNoTime;

public class EventDietAssistant extends Event {
	
	private int					basicEnergyNeeds;
	
	private DateNoTime			targetDate;
	
	private double				targetWeightKg;
	
	/**
	 * Stays null until set. It can also be null after being set, because
	 * DietAssistantRunStates.getRunStateForId returns null for an unknown id.
	 */
	private DietAssistantRunStates	runState;
	
	public int getBasicEnergyNeeds() {
		return basicEnergyNeeds;
	}

	public DietAssistantRunStates getRunState() {
		return runState;
	}

	public DateNoTime getTargetDate() {
		return targetDate;
	}

	public double getTargetWeightKg() {
		return targetWeightKg;
	}

	public void setBasicEnergyNeeds(final int basicEnergyNeeds) {
		this.basicEnergyNeeds = basicEnergyNeeds;
	}

	public void setRunState(final DietAssistantRunStates runState) {
		this.runState = runState;
	}

	public void setTargetDate(final DateNoTime targetDate) {
		this.targetDate = targetDate;
	}

	public void setTargetWeightKg(final double targetWeightKg) {
		this.targetWeightKg = targetWeightKg;
	}

}

/*
 * Holds one diet variant as a serializable bean: weight change, energy difference, basic energy
 * needs, target date, recommendation and a selection flag. Defaults are recommendation NONE and a
 * new DateNoTime target date, with numbers at zero and selected false.
 */
package org.calnenia.ccnf.common.gui.diet;

import java.io.Serializable;

import org.calnenia.android.common.util.DateNoTime;

public class DietVariant implements Serializable {

	private static final long serialVersionUID = 8631178063326600155L;

	/**
	 * DietVariantAdapter reads this as kilograms per week and shows only its magnitude.
	 */
	private double weightDiff;
	/**
	 * Read as kcal by DietVariantAdapter; its sign picks the plus or minus prefix shown.
	 */
	private int kcalDiff;
	private DietVariantRecommendation recommendation;
	private DateNoTime targetDate;
	private boolean selected;
	private int basicEnergyNeeds;

	public DietVariant() {
		this.recommendation = DietVariantRecommendation.NONE;
		this.targetDate = new DateNoTime();
	}

	public int getBasicEnergyNeeds() {
		return basicEnergyNeeds;
	}

	public int getKcalDiff() {
		return kcalDiff;
	}

	public DietVariantRecommendation getRecommendation() {
		return recommendation;
	}

	public DateNoTime getTargetDate() {
		return targetDate;
	}

	public double getWeightDiff() {
		return weightDiff;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setBasicEnergyNeeds(int basicEnergyNeeds) {
		this.basicEnergyNeeds = basicEnergyNeeds;
	}

	public void setKcalDiff(int kcalDiff) {
		this.kcalDiff = kcalDiff;
	}

	public void setRecommendation(DietVariantRecommendation recommendation) {
		this.recommendation = recommendation;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setTargetDate(DateNoTime targetDate) {
		this.targetDate = targetDate;
	}

	public void setWeightDiff(double weightDiff) {
		this.weightDiff = weightDiff;
	}

}

/*
 * Holds the child views of one RecyclerView item so that binding code can reach them through plain
 * fields instead of searching the view tree on every bind. The constructor looks up each field
 * once by resource id in the item view it is given. Because findViewById returns null for an id
 * the inflated layout lacks, one holder can serve item layouts that contain only some of these
 * sections, and callers must check a field for null before using it.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.WaterGlassView;

/**
 * Has no behavior of its own; each field is final and set once in the constructor, so a holder
 * stays tied to one item view for its whole life.
 */
class MyDayViewHolder extends RecyclerView.ViewHolder {
	final View headerView;
	final View searchSectionView;
	final MaterialEditText searchEditText;
	final View dummyView;
	final ImageButton userDefinedButton;
	final ImageButton privateFoodsButton;
	final ImageButton expressButton;
	final ImageButton barcodeButton;
	final View nutritionSection;
	/**
	 * Column headings of the nutrition table; the current, recommendation and remaining rows below
	 * use the same four columns in the same order: energy, fat, carbs, protein.
	 */
	final TextView headerEnergyTextView, headerFatTextView, headerCarbsTextView, headerProteinTextView;
	/**
	 * Each row view is kept beside its four cells, so binding code can show or hide a whole row
	 * through one field and fill its cells separately.
	 */
	final View currentRow;
	final TextView currentEnergyTextView, currentFatTextView, currentCarbsTextView, currentProteinTextView;
	final View recommendationRow;
	final TextView recommendationEnergyTextView, recommendationFatTextView, recommendationCarbsTextView, recommendationProteinTextView;
	final View remainingRow;
	final TextView remainingEnergyTextView, remainingFatTextView, remainingCarbsTextView, remainingProteinTextView;
	final Spinner jobActivitySpinner;
	final TextView jobActivityLabel;
	final TextView displayPropertyNameTextView;
	/**
	 * Help card views: close text, image, headline, body text and action text, with
	 * helpCardSection as the view for the card as a whole.
	 */
	final View helpCardSection;
	final TextView helpCardCloseTextView;
	final ImageView helpCardImageView;
	final TextView helpCardHeadlineTextView;
	final TextView helpCardTextTextView;
	final TextView helpCardActionTextView;
	final View noteMoodSection;
	final Spinner moodSpinner;
	/**
	 * Water intake views: a glass drawing, the current amount with its target and unit, a state
	 * icon, and spinners for amount and food; waterInput3rdRow is its own field, which lets
	 * binding code change that row alone.
	 */
	final View waterInputSection;
	final WaterGlassView waterInputGlass;
	final TextView waterInputCurrentTextView;
	final TextView waterInputCurrentTargetTextView;
	final TextView waterInputCurrentUnitTextView;
	final ImageView waterInputStateIcon;
	final Spinner waterInputAmountSpinner;
	final Spinner waterInputFoodSpinner;
	final View waterInput3rdRow;

	/**
	 * super(v) stores v as itemView, and every lookup searches v and its descendants, so v must
	 * already be inflated with the item layout.
	 */
	MyDayViewHolder(@NonNull final View v) {
		super(v);
		headerView = v.findViewById(R.id.header);
		searchSectionView = v.findViewById(R.id.searchSection);
		searchEditText = v.findViewById(R.id.searchEditText);
		dummyView = v.findViewById(R.id.dummyView);
		userDefinedButton = v.findViewById(R.id.userDefinedButton);
		privateFoodsButton = v.findViewById(R.id.privateFoodsButton);
		expressButton = v.findViewById(R.id.expressButton);
		barcodeButton = v.findViewById(R.id.barcodeButton);
		nutritionSection = v.findViewById(R.id.nutritionSection);
		headerEnergyTextView = v.findViewById(R.id.headerEnergyTextView);
		headerFatTextView = v.findViewById(R.id.headerFatTextView);
		headerCarbsTextView = v.findViewById(R.id.headerCarbsTextView);
		headerProteinTextView = v.findViewById(R.id.headerProteinTextView);
		currentRow = v.findViewById(R.id.currentRow);
		currentEnergyTextView = v.findViewById(R.id.currentEnergyTextView);
		currentFatTextView = v.findViewById(R.id.currentFatTextView);
		currentCarbsTextView = v.findViewById(R.id.currentCarbsTextView);
		currentProteinTextView = v.findViewById(R.id.currentProteinTextView);
		recommendationRow = v.findViewById(R.id.recommendationRow);
		recommendationEnergyTextView = v.findViewById(R.id.recommendationEnergyTextView);
		recommendationFatTextView = v.findViewById(R.id.recommendationFatTextView);
		recommendationCarbsTextView = v.findViewById(R.id.recommendationCarbsTextView);
		recommendationProteinTextView = v.findViewById(R.id.recommendationProteinTextView);
		remainingRow = v.findViewById(R.id.remainingRow);
		remainingEnergyTextView = v.findViewById(R.id.remainingEnergyTextView);
		remainingFatTextView = v.findViewById(R.id.remainingFatTextView);
		remainingCarbsTextView = v.findViewById(R.id.remainingCarbsTextView);
		remainingProteinTextView = v.findViewById(R.id.remainingProteinTextView);
		jobActivitySpinner = v.findViewById(R.id.jobActivitySpinner);
		jobActivityLabel = v.findViewById(R.id.jobActivityLabel);
		displayPropertyNameTextView = v.findViewById(R.id.displayPropertyNameTextView);
		helpCardSection = v.findViewById(R.id.helpCardSection);
		helpCardCloseTextView = v.findViewById(R.id.helpCardCloseTextView);
		helpCardImageView = v.findViewById(R.id.helpCardImageView);
		helpCardHeadlineTextView = v.findViewById(R.id.helpCardHeadlineTextView);
		helpCardTextTextView = v.findViewById(R.id.helpCardTextTextView);
		helpCardActionTextView = v.findViewById(R.id.helpCardActionTextView);
		noteMoodSection = v.findViewById(R.id.noteMoodSection);
		moodSpinner = v.findViewById(R.id.moodSpinner);
		waterInputSection = v.findViewById(R.id.waterInputSection);
		waterInputGlass = v.findViewById(R.id.waterInputGlass);
		waterInputCurrentTextView = v.findViewById(R.id.waterInputCurrentTextView);
		waterInputCurrentTargetTextView = v.findViewById(R.id.waterInputCurrentTargetTextView);
		waterInputCurrentUnitTextView = v.findViewById(R.id.waterInputCurrentUnitTextView);
		waterInputStateIcon = v.findViewById(R.id.waterInputStateIcon);
		waterInputAmountSpinner = v.findViewById(R.id.waterInputAmountSpinner);
		waterInputFoodSpinner = v.findViewById(R.id.waterInputFoodSpinner);
		waterInput3rdRow = v.findViewById(R.id.waterInput3rdRow);
	}
}

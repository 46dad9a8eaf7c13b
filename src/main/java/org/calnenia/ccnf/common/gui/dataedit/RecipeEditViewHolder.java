/*
 * Looks up the recipe edit form's views once, when the holder is created, and keeps them in
 * package-visible fields for the recipe edit adapter to read and write. Two pairs of fields alias
 * one view each: amountText is the same view as amountEdit, and waterValueRow is the same view as
 * waterModeRow. Each lookup yields null when the inflated layout lacks that id.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.calnenia.ccnf.common.R;

/**
 * View holder for recipe edit adapter.
 * 
 */
class RecipeEditViewHolder extends RecyclerView.ViewHolder {

    /**
     * Fields are final and assigned only here, so a holder always points at the views of the
     * itemView it was built with.
     */
    final EditText nameEdit;
    final View recipeOrListRow;
    final RadioButton withPortionsButton;
    final RadioButton withoutPortionsButton;
    final View privacyRow;
    final RadioButton publicButton;
    final RadioButton privateButton;
    final View amountRow;
    final EditText amountEdit;
    final EditText amountText;
    final Spinner unitSpinner;
    final View waterModeRow;
    final View waterValueRow;
    final Spinner waterModeSpinner;
    final EditText waterEdit;
    final TextView unitLabel;
    final View portionsRow;
    final EditText portionsEdit;
    final TextView commentEdit;
    /**
     * Declared as a TextView and filled from copyPublicListNote.
     */
    final TextView optionalRow;
    final View editionRow;

    /**
     * All lookups run against itemView, so the views must be inside the layout passed in.
     */
    RecipeEditViewHolder(final View itemView) {
        super(itemView);
        this.nameEdit = itemView.findViewById(R.id.nameEditText);
        this.recipeOrListRow = itemView.findViewById(R.id.recipeOrListRow);
        this.withPortionsButton = itemView.findViewById(R.id.recipeRadioButton);
        this.withoutPortionsButton = itemView.findViewById(R.id.listRadioButton);
        this.privacyRow = itemView.findViewById(R.id.privateRow);
        this.publicButton = itemView.findViewById(R.id.publicRadioButton);
        this.privateButton = itemView.findViewById(R.id.privateRadioButton);
        this.amountRow = itemView.findViewById(R.id.amountRow);
        this.amountEdit = itemView.findViewById(R.id.receipeAmountEditText);
        // Both names refer to one EditText, so text or visibility set through either one shows on
        // the same view.
        this.amountText = this.amountEdit;
        this.unitSpinner = itemView.findViewById(R.id.recipeAmountUnitSpinner);
        // The water mode and the water value share one row.
        this.waterModeRow = itemView.findViewById(R.id.receipeWaterReductionRow);
        // Both fields hold the same View, so showing or hiding either one affects mode and value
        // together.
        this.waterValueRow = this.waterModeRow;
        this.waterModeSpinner = itemView.findViewById(R.id.recipeWaterReductionSpinner);
        this.waterEdit = itemView.findViewById(R.id.receipeWaterReductionEditText);
        this.unitLabel = itemView.findViewById(R.id.recipeWaterReductionUnitTextView);
        this.portionsRow = itemView.findViewById(R.id.numberOfPortionsRow);
        this.portionsEdit = itemView.findViewById(R.id.portionDividerEditText);
        // Declared as a TextView, although the field name says edit.
        this.commentEdit = itemView.findViewById(R.id.receipeNoteTextView);
        this.optionalRow = itemView.findViewById(R.id.copyPublicListNote);
        // Looked up from purineRecipeProcedureHelpCard and stored as a plain View.
        this.editionRow = itemView.findViewById(R.id.purineRecipeProcedureHelpCard);
    }
}

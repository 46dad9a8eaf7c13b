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
     * All views are looked up once per row view in the constructor, so binding does not repeat
     * findViewById. A field is null if the inflated layout lacks the matching id.
     */
    final EditText nameEditText;
    final View recipeOrListRow;
    final RadioButton recipeRadioButton;
    final RadioButton listRadioButton;
    final View privateRow;
    final RadioButton publicRadioButton;
    final RadioButton privateRadioButton;
    final View amountRow;
    final EditText amountEditText;
    final Spinner amountUnitSpinner;
    final View waterReductionRow;
    final Spinner waterReductionSpinner;
    final EditText waterReductionEditText;
    final TextView waterReductionUnitText;
    final View numberOfPortionsRow;
    final EditText portionDividerEditText;
    final TextView noteTextView;
    final TextView copyPublicListNote;
    final View procedureHelpCard;

    /**
     * Constructor.
     * 
     * @param itemView item view
     */
    RecipeEditViewHolder(final View itemView) {
        super(itemView);
        this.nameEditText = itemView.findViewById(R.id.nameEditText);
        this.recipeOrListRow = itemView.findViewById(R.id.recipeOrListRow);
        this.recipeRadioButton = itemView.findViewById(R.id.recipeRadioButton);
        this.listRadioButton = itemView.findViewById(R.id.listRadioButton);
        this.privateRow = itemView.findViewById(R.id.privateRow);
        this.publicRadioButton = itemView.findViewById(R.id.publicRadioButton);
        this.privateRadioButton = itemView.findViewById(R.id.privateRadioButton);
        this.amountRow = itemView.findViewById(R.id.amountRow);
        // Several resource ids are spelled "receipe" while the field names are not, so search by
        // id, not by field name, when changing the layout.
        this.amountEditText = itemView.findViewById(R.id.receipeAmountEditText);
        this.amountUnitSpinner = itemView.findViewById(R.id.recipeAmountUnitSpinner);
        this.waterReductionRow = itemView.findViewById(R.id.receipeWaterReductionRow);
        this.waterReductionSpinner = itemView.findViewById(R.id.recipeWaterReductionSpinner);
        this.waterReductionEditText = itemView.findViewById(R.id.receipeWaterReductionEditText);
        this.waterReductionUnitText = itemView.findViewById(R.id.recipeWaterReductionUnitTextView);
        this.numberOfPortionsRow = itemView.findViewById(R.id.numberOfPortionsRow);
        this.portionDividerEditText = itemView.findViewById(R.id.portionDividerEditText);
        this.noteTextView = itemView.findViewById(R.id.receipeNoteTextView);
        this.copyPublicListNote = itemView.findViewById(R.id.copyPublicListNote);
        // The help card id carries a purine prefix, unlike the other ids in this holder.
        this.procedureHelpCard = itemView.findViewById(R.id.purineRecipeProcedureHelpCard);
    }
}

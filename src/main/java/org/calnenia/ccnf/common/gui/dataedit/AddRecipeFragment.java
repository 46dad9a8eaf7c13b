/*
 * Supplies the recipe list adapter for the add-recipe screen: the ingredient list becomes a
 * RecipeUnitPicker bound to the host AddRecipeActivity2, an AddItemClickListener for this fragment
 * and the current amountUnitIndex. onCreateView only logs before delegating to the base.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.calnenia.ccnf.common.io.data.Ingredient;

public class AddRecipeFragment extends EditRecipeFragment {

    @Override
    protected RecipeAdapterBase createAdapter(final List<Ingredient> items) {
        // The cast assumes the host is AddRecipeActivity2; any other host throws a
        // ClassCastException.
        final AddRecipeActivity2 activity = (AddRecipeActivity2) getActivity();

        return new RecipeUnitPicker(activity, new EditRecipeFragment.AddItemClickListener(this),
                items, this.amountUnitIndex);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        AddRecipeFragment.this.devLog("AddRecipeFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

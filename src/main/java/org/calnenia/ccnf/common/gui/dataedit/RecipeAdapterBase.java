/*
 * Drives the recipe editing screen as a RecyclerView adapter. A single header row edits the
 * recipe's name, comment, result amount and unit, portion count, water reduction and privacy, and
 * the item rows list each ingredient with its amount converted to the user's unit system. Binding
 * the header fills both spinners, copies the current recipe into the widgets, and attaches each
 * group of listeners once, guarded by flags. User actions go back through listeners that update
 * the recipe or the widgets, and applyToRecipe reads every header field into a recipe. Turning
 * list mode off first scans the ingredient database through a callback and posts the outcome to
 * the main looper.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.BasePagingAdapter;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.browse.LabelAndSomethingViewHolder2;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.RecipePurineCalculator;
import app.dataload.UnitConverter;
import tasks.ViewRefreshTask;

/**
 * Also listens for preference changes, so a new unit system re-renders the header.
 */
public class RecipeAdapterBase extends BasePagingAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Holds the EditRecipeActivity weakly; methods call get() and return early on null or when it
	 * is finishing, so the adapter does not keep a closed screen reachable.
	 */
	protected final WeakReference activityRef;
	/**
	 * Read from preferences in the constructor and again when the unit system preference changes;
	 * it decides which units the spinner offers and how ingredient amounts are shown.
	 */
	protected UnitSystem unitSystem;
	/**
	 * Spinner index applied on the first unit selection pass; a negative value means the unit is
	 * picked from the recipe instead.
	 */
	final int initialUnitPosition;
	/**
	 * Built by populateUnitSpinner and searched by updateUnitSelection, so the spinner has to be
	 * populated before a unit is picked.
	 */
	ArrayAdapter unitAdapter;
	private final View.OnClickListener itemClickListener;
	/**
	 * These three flags attach each listener group only once, on the first refresh that reaches
	 * it, however often the header is rebound.
	 */
	private boolean unitListenerAttached;
	private boolean waterListenerAttached;
	private boolean headerListenersAttached;
	/**
	 * Portion count and water reduction remembered across list-mode toggles: set from the recipe
	 * when the header listeners are first attached, then replaced with the field values each time
	 * applyListMode runs, so switching away and back restores them.
	 */
	private int savedPortions;
	private double savedWaterReduction;
	/**
	 * The one header holder, assigned when the header view holder is created; methods that touch
	 * header widgets return early or give defaults while it is null.
	 */
	RecipeEditViewHolder headerHolder;

	/**
	 * Casts the untyped header view and delegates, so the typed overload is the only place
	 * headerHolder is assigned.
	 */
	@Override
	protected RecyclerView.ViewHolder createNewHeaderViewHolderInstance(Object headerView) {
		return createNewHeaderViewHolderInstance((View)headerView);
	}

	protected RecyclerView.ViewHolder createNewHeaderViewHolderInstance(View headerView) {
		headerHolder = new RecipeEditViewHolder(headerView);
		return headerHolder;
	}

	/**
	 * Every row shares one click listener; the position it needs is stored as a tag on the row's
	 * views during binding.
	 */
	@Override
	protected LabelAndSomethingViewHolder2 createNewItemViewHolderInstance(View item) {
		final LabelAndSomethingViewHolder2 holder =
				new LabelAndSomethingViewHolder2(item, R.id.icon, R.id.commentLabel, R.id.amountLabel);
		item.setOnClickListener(itemClickListener);
		return holder;
	}

	/**
	 * Both the activity and the row click listener are required and rejected with
	 * IllegalArgumentException when null; the unit system read here is refreshed later only by
	 * onSharedPreferenceChanged.
	 */
	RecipeAdapterBase(EditRecipeActivity activity, View.OnClickListener itemOnClickListener, List<?> items, final int initialUnitPosition) {
		super(items, true, false);
		if (activity == null) {
			throw new IllegalArgumentException("activity was null");
		}
		if (itemOnClickListener == null) {
			throw new IllegalArgumentException("itemOnClickListener was null");
		}
		this.activityRef = new WeakReference<EditRecipeActivity>(activity);
		this.itemClickListener = itemOnClickListener;
		this.initialUnitPosition = initialUnitPosition;
		this.unitSystem = activity.getAppContext().getPreferences().getUnitSystem(activity);
	}

	/**
	 * Wires both mode buttons to setListMode and, only in the WORLD edition where the privacy row
	 * stays visible, the public button to the private-list check.
	 */
	private void attachHeaderClickListeners() {
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing() || headerHolder == null) {
			return;
		}
		headerHolder.withPortionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListModeClicked(view);

			}
		});
		headerHolder.withoutPortionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onRecipeModeClicked(view);

			}
		});
		if (CcnfEdition.WORLD.equals(activity.getAppContext().getEdition())) {
			headerHolder.publicButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onPrivacyClicked(view);

				}
			});
		}
	}

	/**
	 * When the water mode changes, the water field is redrawn so it shows either the final weight
	 * or the water reduction, in the selected unit and from the recipe's stored values.
	 */
	private void attachWaterReductionListener() {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		headerHolder.waterModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {
				if (activity.isFinishing()) {
					return;
				}
				final Recipe recipe = activity.getRecipe();
				if (recipe == null) {
					return;
				}
				// The selection may be null; updateAmountField then falls back to a default unit
				// for the recipe's amount type.
				final UnitChoice unitChoice = (UnitChoice)headerHolder.unitSpinner.getSelectedItem();
				refreshDisplay(RecipeAdapterBase.this, unitChoice, recipe, recipe.getNumberOfPortions() > 0);

			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}

		});
	}

	private void onListModeClicked(View view) {
		setListMode(true);
	}

	private void onRecipeModeClicked(View view) {
		setListMode(false);
	}

	private void onPrivacyClicked(View view) {
		showPrivateListWarning();
	}

	/**
	 * Widget setup for each header bind. The amount field is read-only because its value is
	 * recomputed from the ingredients, and rows this edition does not use are hidden.
	 */
	private void initHeaderViews(RecyclerView.ViewHolder headerHolderArg) {
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final RecipeEditViewHolder holder = (RecipeEditViewHolder)headerHolderArg;
		holder.amountEdit.setEnabled(false);
		final CcnfEdition edition = activity.getAppContext().getEdition();
		if (!CcnfEdition.WORLD.equals(edition)) {
			holder.privacyRow.setVisibility(View.GONE);
		}
		holder.nameEdit.setHint(R.string.add_new_list_name);
		hideViewForEdition(edition, holder.editionRow);
		if (activity.isDisplayCopyPublicListNote()) {
			holder.optionalRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These static forwarders let the anonymous listeners call the private instance methods on an
	 * explicit adapter.
	 */
	static void refreshDisplay(RecipeAdapterBase recipeEditHeaderListAdapter,
	                           UnitChoice unitChoice, Recipe recipe, boolean isListMode) {
		recipeEditHeaderListAdapter.updateAmountField(unitChoice, recipe, isListMode);
	}

	static double computeWaterReductionFor(RecipeAdapterBase recipeEditHeaderListAdapter,
	                                       WeightUnit weightUnit, VolumeUnit volumeUnit) {
		return recipeEditHeaderListAdapter.computeWaterReduction(weightUnit, volumeUnit);
	}

	/**
	 * Runs when the public button is clicked. In recipe mode (with-portions button unchecked), a
	 * recipe that contains any ingredient built from a recipe is switched back to private and a
	 * short snackbar explains why. The first such ingredient ends the loop. In list mode nothing
	 * changes.
	 */
	private void showPrivateListWarning() {
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing() || headerHolder == null) {
			return;
		}
		final Recipe recipe = activity.getRecipe();
		if (recipe == null) {
			return;
		}
		if (!headerHolder.withPortionsButton.isChecked()) {
			for (final Ingredient item : recipe.getItems()) {
				if (item.getFood().isVirtualFromRecipe()) {
					headerHolder.privateButton.setChecked(true); // switch back to "private list"
					final Snackbar warning = Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
							.text(R.string.edit_list_private_list)
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true);
					SnackbarManager.show(warning, activity);
					return;
				}
			}
		}

	}

	/**
	 * Clearing then appending leaves exactly the new comment in the field; line separators become
	 * spaces so a multi-line comment fits the header field. A null comment leaves it empty.
	 */
	private void setCommentText(final String comment) {
		if (headerHolder != null) {
			headerHolder.commentEdit.setText(""); //$NON-NLS-1$
			if (comment != null) {
				headerHolder.commentEdit.append(comment.replace(EditRecipeActivity.LINE_SEPARATOR, " ").trim());
			}
		}
	}

	/**
	 * Skips silently without a header, but a null name with a header present is a caller error.
	 */
	private void setNameText(final String name) {
		if (headerHolder == null) {
			return;
		}
		if (name == null) {
			throw new IllegalArgumentException("name was null");
		}
		headerHolder.nameEdit.setText(""); //$NON-NLS-1$
		headerHolder.nameEdit.append(name);
	}

	/**
	 * Reloads every header widget from the activity's recipe. The result amount is first reset to
	 * the total of all ingredient amounts, so the amount shown is that sum. Unit selection runs
	 * before updateAmountField because that call reads the spinner's selected unit.
	 * updatePortionFields comes last because its first run snapshots the saved portions and
	 * attaches the mode listeners.
	 */
	private void refreshHeaderFromRecipe() {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final Recipe recipe = activity.getRecipe();
		if (recipe == null) {
			return;
		}
		recipe.setResultAmount(RecipePurineCalculator.totalIngredientAmount(new ArrayList<Ingredient>(recipe.getItems())));

		setNameText(recipe.getName());
		// now set the amount editbox etc. to the correct unit and value:
		updateUnitSelection(recipe, true);
		setCommentText(recipe.getComment());
		updateAmountField((UnitChoice)headerHolder.unitSpinner.getSelectedItem(), recipe, recipe.getNumberOfPortions() > 0);
		// set portions divider and (yet invisible) whether this is a list:
		updatePortionFields(recipe);

	}

	/**
	 * A positive portion count means list mode. The radio states are changed, and the options menu
	 * invalidated, only when they disagree with the recipe. In recipe mode the portion and water
	 * rows are hidden and the portions field stays empty.
	 */
	private void updatePortionFields(final Recipe recipe) {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final double waterReduction = recipe.getWaterReduction();
		final int numberOfPortions = recipe.getNumberOfPortions();
		final boolean isListMode = numberOfPortions > 0;
		final boolean isPrivate = recipe.isPrivate();

		headerHolder.withPortionsButton.setEnabled(true);
		headerHolder.withoutPortionsButton.setEnabled(true);
		if (headerHolder.withPortionsButton.isChecked() != isListMode
				|| headerHolder.withoutPortionsButton.isChecked() == isListMode) {
			if (isListMode) {
				headerHolder.withPortionsButton.setChecked(true);
			} else {
				headerHolder.withoutPortionsButton.setChecked(true);
			}
			activity.invalidateOptionsMenu();
		}
		if (CcnfEdition.WORLD.equals(activity.getAppContext().getEdition())) {
			headerHolder.publicButton.setEnabled(true);
			headerHolder.privateButton.setEnabled(true);
			// Same mismatch check for the privacy pair, done only in the WORLD edition.
			if (headerHolder.privateButton.isChecked() != isPrivate
					|| headerHolder.publicButton.isChecked() == isPrivate) {
				if (isPrivate) {
					headerHolder.privateButton.setChecked(true);
				} else {
					headerHolder.publicButton.setChecked(true);
				}
			}
		}
		headerHolder.portionsEdit.setText(""); //$NON-NLS-1$
		if (isListMode) {
			headerHolder.portionsEdit.append(String.valueOf(numberOfPortions));
			headerHolder.portionsRow.setVisibility(View.VISIBLE);
			headerHolder.waterModeRow.setVisibility(View.VISIBLE);
			headerHolder.waterValueRow.setVisibility(View.VISIBLE);
		} else {
			headerHolder.portionsRow.setVisibility(View.GONE);
			headerHolder.waterModeRow.setVisibility(View.GONE);
			headerHolder.waterValueRow.setVisibility(View.GONE);
		}
		// First pass only: remember the values applyListMode restores after a toggle, then attach
		// the button listeners.
		if (!headerListenersAttached) {
			headerListenersAttached = true;
			savedPortions = numberOfPortions;
			savedWaterReduction = waterReduction;
			attachHeaderClickListeners();
		}

	}

	/**
	 * Redraws the water field and the unit label. With no selected unit, a default comes from the
	 * amount type and unit system: ounce for imperial or US weights and gram otherwise; for
	 * volumes, the imperial or US fluid ounce, or else milliliter. Outside list mode the water
	 * field stays empty.
	 */
	private void updateAmountField(UnitChoice unitChoice, Recipe recipe, boolean isListMode) {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		headerHolder.waterEdit.setText(""); //$NON-NLS-1$
		if (unitChoice == null) {
			final AmountType amountType = recipe.getAmountType();
			if (AmountType.GRAMS.equals(amountType)) {
				final WeightUnit weightUnitInUse = UnitSystem.IMPERIAL.equals(unitSystem)
						|| UnitSystem.US.equals(unitSystem)
						? WeightUnit.OUNCE : WeightUnit.GRAM;
				unitChoice = new UnitChoice(activity, weightUnitInUse);
			} else {
				final VolumeUnit volumeUnitInUse = UnitSystem.IMPERIAL.equals(unitSystem) ? VolumeUnit.IM_FLUID_OUNCE
						: UnitSystem.US.equals(unitSystem) ? VolumeUnit.US_FLUID_OUNCE : VolumeUnit.MILLILITER;
				unitChoice = new UnitChoice(activity, volumeUnitInUse);
			}
		}
		if (isListMode) {
			// display of recipe water reduction changes depending on final weight vs. water mode selector
			double waterToShow = recipe.getWaterReduction();
			// Position 0 shows the final weight, the result amount minus the reduction: 500 g of
			// ingredients with a 120 g reduction shows 380, converted to the chosen unit with one
			// decimal.
			if (headerHolder.waterModeSpinner.getSelectedItemPosition() == 0) {
				waterToShow = recipe.getResultAmount() - waterToShow;
			}
			final WeightUnit weightUnit = unitChoice.getWeightUnit();
			final double converted;
			if (weightUnit != null) {
				// Stored values are in grams or milliliters, so they are converted from those base
				// units to the displayed unit.
				converted = UnitConverter.convertWeight(waterToShow, WeightUnit.GRAM, weightUnit);
			} else {
				final VolumeUnit volumeUnit = unitChoice.getVolumeUnit();
				converted = UnitConverter.convertVolume(waterToShow, VolumeUnit.MILLILITER, volumeUnit);
			}
			final String text = DecimalUtils.format(converted, 1, true);
			headerHolder.waterEdit.append(text);
		}
		// This label text is parsed back into a unit by getWaterReductionFromInput and the unit
		// spinner listener, so it records which unit the water field is expressed in.
		headerHolder.unitLabel.setText(unitChoice.toString());
		if (!waterListenerAttached) {
			waterListenerAttached = true;
			attachWaterReductionListener();
		}
	}

	/**
	 * Builds the unit choices from the unit system. Imperial gives ounce, gram, imperial fluid
	 * ounce and milliliter; US gives ounce, gram, US fluid ounce and milliliter; any other system
	 * gives gram and milliliter. Gram and milliliter are always present, which updateUnitSelection
	 * relies on when it takes the only weight or volume entry.
	 */
	private void populateUnitSpinner() {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final List<UnitChoice> units = new ArrayList<>();
		if (UnitSystem.IMPERIAL.equals(unitSystem) || UnitSystem.US.equals(unitSystem)) {
			units.add(new UnitChoice(activity, WeightUnit.OUNCE));
		}
		units.add(new UnitChoice(activity, WeightUnit.GRAM));
		if (UnitSystem.IMPERIAL.equals(unitSystem)) {
			units.add(new UnitChoice(activity, VolumeUnit.IM_FLUID_OUNCE));
		} else if (UnitSystem.US.equals(unitSystem)) {
			units.add(new UnitChoice(activity, VolumeUnit.US_FLUID_OUNCE));
		}
		units.add(new UnitChoice(activity, VolumeUnit.MILLILITER));

		final UnitChoice[] unitArray = new UnitChoice[units.size()];
		units.toArray(unitArray);
		unitAdapter = new ArrayAdapter<UnitChoice>(activity, android.R.layout.simple_spinner_item, unitArray);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		headerHolder.unitSpinner.setAdapter(unitAdapter);

	}

	/**
	 * Fills the water mode spinner from a string array; position 0 is treated throughout as
	 * final-weight mode, and any other position as a direct water reduction.
	 */
	private void populateWaterReductionSpinner() {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final String[] waterOptions = activity.getResources().getStringArray(R.array.waterReductionChoices);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, waterOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		headerHolder.waterModeSpinner.setAdapter(adapter);

	}

	/**
	 * Converts the water field using the unit shown in the label, not the spinner's selection,
	 * since the label still names the unit the field was typed in. An empty unit selection is
	 * reported as a missing result amount.
	 */
	private double getWaterReductionFromInput() {
		if (headerHolder == null) {
			return 0d;
		}
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return 0d;
		}
		final UnitChoice unitChoice = (UnitChoice)headerHolder.unitSpinner.getSelectedItem();
		if (unitChoice == null) {
			throw new IllegalArgumentException(activity.getString(R.string.add_list_error_result_amount));
		}
		final String unitShownInEditBox = headerHolder.unitLabel.getText().toString();
		final WeightUnit weightUnit = WeightUnit.getWeightUnitForCode(unitShownInEditBox);
		final VolumeUnit volumeUnit = weightUnit == null ? VolumeUnit.getVolumeUnitForCode(unitShownInEditBox) : null;
		return computeWaterReduction(weightUnit, volumeUnit);
	}

	/**
	 * Turns the water field into a reduction in grams or milliliters. The field is parsed and
	 * converted from the given unit to the base unit. In final-weight mode it is then subtracted
	 * from the recipe's result amount: with a 500 g result, 380 entered gives 120, and 600 entered
	 * gives -100, which is rejected as a bad final weight. The volume unit is used only when the
	 * weight unit is null.
	 */
	private double computeWaterReduction(WeightUnit weightUnit, VolumeUnit volumeUnit) {
		if (headerHolder == null) {
			return 0d;
		}
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return 0d;
		}
		final double waterOrFinal;
		if (headerHolder.waterModeSpinner.getSelectedItemPosition() == 0) {
			waterOrFinal = parseDoubleField(headerHolder.waterEdit, R.string.add_recipe_final_weight, R.string.edit_error_double);
		} else {
			waterOrFinal = parseDoubleField(headerHolder.waterEdit, R.string.add_recipe_waterreduction, R.string.edit_error_double);
		}
		final double water;
		if (weightUnit == null) {
			water = UnitConverter.convertVolume(waterOrFinal, volumeUnit, VolumeUnit.MILLILITER);
		} else {
			water = UnitConverter.convertWeight(waterOrFinal, weightUnit, WeightUnit.GRAM);
		}
		final double waterReduction;
		if (headerHolder.waterModeSpinner.getSelectedItemPosition() == 0) {
			waterReduction = activity.getRecipe().getResultAmount() - water; // final weight is entered, transform water into actual water reduction
			if (waterReduction < 0) {
				throw new IllegalArgumentException(activity.getString(R.string.add_recipe_final_weight) + ": " + activity.getString(R.string.edit_error_double)); //$NON-NLS-1$
			}
		} else {
			waterReduction = water;
		}
		return waterReduction;
	}

	/**
	 * Returns a single space instead of throwing when there is no header or activity; an empty
	 * typed name throws.
	 */
	private String readNameInput() {
		if (headerHolder == null) {
			return " ";
		}
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return " ";
		}
		final String name = headerHolder.nameEdit.getText().toString();
		if (name.isEmpty()) {
			throw new IllegalArgumentException(activity.getString(R.string.edit_error_name));
		}
		return name;
	}

	/**
	 * Handles a unit change. The amount type follows the new choice. The water field is converted
	 * from the unit still shown in the label into the stored reduction. Then the unit and amount
	 * field are re-picked from the recipe, and the water field is redrawn in the new unit.
	 */
	private void attachUnitSpinnerListener() {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		headerHolder.unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {
				if (activity.isFinishing()) {
					return;
				}
				// HOT MOMENT: Here's where the weight unit gets changed:
				final Recipe recipe = activity.getRecipe();
				if (recipe == null) {
					return;
				}
				final UnitChoice unitChoice = (UnitChoice)headerHolder.unitSpinner.getSelectedItem();
				recipe.setAmountType(unitChoice.getWeightUnit() == null ? AmountType.MILLILITERS : AmountType.GRAMS);
				// The label is read before refreshDisplay rewrites it, because it still names the
				// unit the water value was entered in.
				final String unitShownInEditBox = headerHolder.unitLabel.getText().toString();
				final WeightUnit weightUnit = WeightUnit.getWeightUnitForCode(unitShownInEditBox);
				final VolumeUnit volumeUnit = weightUnit == null ? VolumeUnit.getVolumeUnitForCode(unitShownInEditBox) : null;
				try {
					recipe.setWaterReduction(computeWaterReductionFor(RecipeAdapterBase.this, weightUnit, volumeUnit));
				} catch (final IllegalArgumentException ex) {
					Log.w("EditRecipeHeaderListAdapter", "Exception while storing water value in recipe", ex); //$NON-NLS-1$
				}
				updateUnitSelection(recipe, false);
				refreshDisplay(RecipeAdapterBase.this, unitChoice, recipe, recipe.getNumberOfPortions() > 0);

			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}

		});
	}

	/**
	 * Copies every header field into the given recipe; a null recipe is rejected only when a
	 * header exists. Each step runs even if an earlier one failed, and only the first
	 * IllegalArgumentException is kept. It is thrown at the end, after the portion count is
	 * stored, so the fields that parsed are already written.
	 */
	public void applyToRecipe(final Recipe recipe) {
		if (headerHolder == null) {
			return;
		}
		if (recipe == null) {
			throw new IllegalArgumentException("recipe was null");
		}
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		IllegalArgumentException exception = null;
		try {
			recipe.setName(readNameInput());
		} catch (final IllegalArgumentException ex) {
			exception = ex;
		}
		UnitChoice unitChoice = null;
		try {
			unitChoice = (UnitChoice)headerHolder.unitSpinner.getSelectedItem();
			if (unitChoice == null) {
				throw new IllegalArgumentException(activity.getString(R.string.add_list_error_result_amount));
			}
			// Weight and volume choices are told apart by whether a volume unit is set.
			if (unitChoice.getVolumeUnit() == null) {
				recipe.setAmountType(AmountType.GRAMS);
			} else {
				recipe.setAmountType(AmountType.MILLILITERS);
			}
		} catch (final IllegalArgumentException ex) {
			if (exception == null) {
				exception = ex;
			}
		}
		if (unitChoice != null) {
			double amount;
			try {
				amount = parseDoubleField(headerHolder.amountEdit, R.string.add_list_amount, R.string.add_list_error_result_amount);
				// The typed amount is converted to grams or milliliters, matching the amount type
				// just set.
				recipe.setResultAmount(AmountType.GRAMS.equals(recipe.getAmountType()) ?
						UnitConverter.convertWeight(amount, unitChoice.getWeightUnit(), WeightUnit.GRAM)
						: UnitConverter.convertVolume(amount, unitChoice.getVolumeUnit(), VolumeUnit.MILLILITER));
			} catch (final IllegalArgumentException ex) {
				if (exception == null) {
					exception = ex;
				}
			}

		}
		// Recipe mode never carries a water reduction; in list mode it is computed in the selected
		// unit.
		if (!headerHolder.withPortionsButton.isChecked()) {
			recipe.setWaterReduction(0d);
		} else if (unitChoice != null) {
			try {
				recipe.setWaterReduction(computeWaterReduction(unitChoice.getWeightUnit(), unitChoice.getVolumeUnit()));
			} catch (final IllegalArgumentException ex) {
				if (exception == null) {
					exception = ex;
				}
			}

		}
		int divider = 0;
		try {
			if (!Util.isTrimEmpty(headerHolder.portionsEdit.getText().toString())) {
				try {
					final double dividerRaw = parseDoubleField(headerHolder.portionsEdit, R.string.add_recipe_portion_divider, R.string.add_list_error_portionfactor);
					// The 0.1 nudge lifts values just below a whole number: 2.95 becomes 3, while
					// 2.5 stays 2.
					divider = (int)(dividerRaw + 0.1);
				} catch (final IllegalArgumentException ex) {
					if (exception == null) {
						exception = new IllegalArgumentException(activity.getString(R.string.add_list_error_portionfactor), ex);
					}
				}
			}
		} catch (final IllegalArgumentException ex) {
			if (exception == null) {
				exception = ex;
			}
		}
		// Outside the WORLD edition every recipe is stored as private.
		recipe.setPrivate(!CcnfEdition.WORLD.equals(activity.getAppContext().getEdition())
				|| (headerHolder.privateButton.isChecked()));
		final boolean isListMode = headerHolder.withPortionsButton.isChecked();
		// List mode needs at least one portion, so 0 is forced to 1 and reported. In recipe mode
		// the parsed value is never negative, so the count is always stored as -1.
		if (isListMode && divider <= 0) { // overrule!
			divider = 1;
			if (exception == null) {
				exception = new IllegalArgumentException(activity.getString(R.string.add_list_error_portionfactor));
			}
		} else if (!isListMode && divider >= 0) { // overrule!
			divider = -1;
		}
		recipe.setNumberOfPortions(divider);

		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Applies a mode toggle to the recipe and widgets. Turning list mode on is refused when any
	 * ingredient is itself built from a recipe: the recipe radio is checked again and a snackbar
	 * gives the count. Otherwise the portion count and water reduction typed now are saved for the
	 * next toggle. List mode gets the values saved before; recipe mode gets -1 portions and no
	 * reduction.
	 */
	protected void applyListMode(final boolean isList) {
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing() || headerHolder == null) {
			return;
		}
		final Recipe recipe = activity.getRecipe();
		if (recipe == null) {
			return;
		}
		if (isList) {
			// ingredients that are recipes themselves prevent this mode
			int recipeCount = 0;
			for (final Ingredient ingredient : recipe.getItems()) {
				if (ingredient.getFood().isVirtualFromRecipe()) {
					recipeCount++;
				}
			}
			if (recipeCount > 0) {
				headerHolder.withoutPortionsButton.setChecked(true);
				activity.invalidateOptionsMenu();
				final String message = recipeCount == 1 ? activity.getString(R.string.edit_list_list_contains_1_recipe)
						: activity.getString(R.string.edit_list_list_contains_x_recipes, Integer.valueOf(recipeCount));
				final Snackbar warning = Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
						.text(message)
						.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
						.animation(true);
				SnackbarManager.show(warning, activity);
				return;
			}
		}
		int numberOfPortions = 0;
		try {
			// Parse errors here are swallowed, so an unreadable count is treated like an empty
			// one.
			if (!Util.isTrimEmpty(headerHolder.portionsEdit.getText().toString())) {
				final double portionsRaw = parseDoubleField(headerHolder.portionsEdit, R.string.add_recipe_portion_divider, R.string.add_list_error_portionfactor);
				numberOfPortions = (int)(portionsRaw + 0.1);
			}
		} catch (final IllegalArgumentException ex) {
		}
		double waterReduction;
		double newWaterReduction = 0d;
		try {
			newWaterReduction = getWaterReductionFromInput();
		} catch (final IllegalArgumentException ex) {
		}

		// if nothing entered, override or keep values (depends on what's saved in the recipe)
		if (recipe.getNumberOfPortions() > 0 && numberOfPortions <= 0 // saved: single portion
				|| recipe.getNumberOfPortions() < 0 && numberOfPortions >= 0) { // saved: list
			numberOfPortions = recipe.getNumberOfPortions();
		}
		if (newWaterReduction < 0) {
			newWaterReduction = 0d;
		}

		// if toggled list mode, keep portion count and final weight
		final int portionStore;
		// Example: a list with 4 portions switched to recipe mode saves 4 and stores -1; switching
		// back stores the saved 4, or 1 if nothing positive was saved.
		if (isList) {
			waterReduction = Math.max(savedWaterReduction, 0);
			portionStore = savedPortions > 0 ? savedPortions : 1;
		} else {
			waterReduction = 0d;
			portionStore = -1;
		}

		recipe.setNumberOfPortions(portionStore);
		savedPortions = numberOfPortions;
		recipe.setWaterReduction(waterReduction);
		savedWaterReduction = newWaterReduction;
		updatePortionFields(recipe);

	}

	/**
	 * This base version hides the row for every edition; being protected, subclasses can override
	 * it.
	 */
	protected void hideViewForEdition(CcnfEdition edition, View view) {
		view.setVisibility(View.GONE);
	}

	@Override
	protected int getHeaderLayoutResId() {
		return R.layout.add_recipe_list_header;
	}

	@Override
	protected int getItemLayoutResId() {
		return R.layout.add_recipe_row;
	}

	/**
	 * Entry point for both mode buttons. Turning list mode on applies at once. Turning it off
	 * first loads the internal database to check whether this recipe is used as an ingredient
	 * elsewhere, and applies the change only when it is not.
	 */
	protected void setListMode(final boolean isList) {
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.invalidateOptionsMenu();
		final Recipe recipe = activity.getRecipe();
		if (recipe == null) {
			return;
		}

		final IDataAccessCallback callback = new IDataAccessCallback() {

			@Override
			public void onCancelled() {
			}

			// Puts the list radio back and refreshes the menu; used when the database is missing
			// or the recipe is in use.
			private void recheckListModeButton() {
				if (headerHolder != null) {
					headerHolder.withPortionsButton.setChecked(true);
				}
				activity.invalidateOptionsMenu();
			}

			public void onDatabaseLoaded(final ICcnfDatabase database) {
				if (database == null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							recheckListModeButton();
						}
					});
					return;
				}
				boolean containedInAnotherList = false;
				// The cursor is closed by try-with-resources, and a null or empty cursor means no
				// match. Rows are converted one by one and compared by food id, stopping at the
				// first virtual food that matches this recipe.
				try (Cursor cursor = database.getAllIngredientDataAsCursor()) {
					if (cursor != null && cursor.moveToFirst()) {
						final IngredientDataConverter converter = new IngredientDataConverter();
						do {
							final IngredientData data = (IngredientData) converter.convertCursorToEntry(cursor, AppLocale.EN);
							if (data != null && data.isVirtualFood()
									&& data.getFoodId() == recipe.getFoodId()) {
								containedInAnotherList = true;
								break;
							}
						} while (cursor.moveToNext());
					}
				}
				final boolean canConvertList = !containedInAnotherList;
				// The result is posted to the main looper because it changes widgets, and
				// callOnSuccessFromUiThread returns false for this callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						applyCheckResult(canConvertList, isList, activity);
					}
				});
			}

			private void applyCheckResult(final boolean canConvertList, final boolean isList, final EditRecipeActivity activity) {
				if (canConvertList) {
					applyListMode(isList);
				} else {
					// convert back to recipe:
					recheckListModeButton();
					final Snackbar warning = Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
							.text(R.string.edit_list_recipe_used_in_list)
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true);
					SnackbarManager.show(warning, activity);
				}
			}

			@Override
			public void onFailure(IDataAccessError error) {
				activity.handleDataAccessError(error);
			}

			@Override
			public void onSuccess(final Object result) {
				this.onDatabaseLoaded((ICcnfDatabase)result);
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
		};

		if (isList) {
			applyListMode(true);
		} else {
			activity.getAppContext().getDataAccess().getInternalDatabaseAccess(activity, callback);
		}

	}

	/**
	 * Spinners must have adapters before refreshHeaderFromRecipe selects a unit and reads the
	 * water mode.
	 */
	@Override
	protected void onBindHeaderViewHolder(RecyclerView.ViewHolder headerViewHolder) {
		initHeaderViews(headerViewHolder);
		populateUnitSpinner();
		populateWaterReductionSpinner();
		refreshHeaderFromRecipe();
	}

	/**
	 * Header items get italic text and the add icon. Ingredient rows get the food name, the basket
	 * icon, and the amount converted from grams or milliliters into the consumption unit that
	 * pickWeightUnit or pickVolumeUnit chooses for the unit system, with one decimal.
	 */
	@Override
	protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolderArg, final int position) {
		LabelAndSomethingViewHolder2 viewHolder = (LabelAndSomethingViewHolder2)viewHolderArg;
		final StringBuilder amountText = new StringBuilder();
		String comment = ""; //$NON-NLS-1$

		final Ingredient item = (Ingredient)this.getItem(position);
		if (item instanceof EditRecipeFragment.HeaderItem) {
			viewHolder.getLabel().setText(((EditRecipeFragment.HeaderItem)item).getText());
			viewHolder.getLabel().setTypeface(null, Typeface.ITALIC);
			viewHolder.getSomething(0).setBackgroundResource(R.drawable.add_actionbar);
		} else if (item != null) {
			viewHolder.getLabel().setText(item.getFood().getName());
			viewHolder.getLabel().setTypeface(null, Typeface.NORMAL);
			viewHolder.getSomething(0).setBackgroundResource(R.drawable.shopping_basket_actionbar);
			double amount;
			if (AmountType.GRAMS.equals(item.getFood().getAmountType())) {
				final WeightUnit[] weightUnits = WeightUnit.getWeightUnitsForConsumption(unitSystem);
				amount = item.getAmount();
				final WeightUnit pickedWeightUnit = UnitConverter
						.pickWeightUnit(amount, WeightUnit.GRAM, weightUnits);
				amount = UnitConverter.convertWeight(item.getAmount(), WeightUnit.GRAM, pickedWeightUnit);
				amountText.append(DecimalUtils.format(amount, 1, false));
				amountText.append(' ').append(pickedWeightUnit);
			} else {
				final VolumeUnit[] volumeUnits = VolumeUnit.getVolumeUnitsForConsumption(unitSystem);
				amount = item.getAmount();
				final VolumeUnit pickedVolumeUnit = UnitConverter.pickVolumeUnit(amount, VolumeUnit.MILLILITER, volumeUnits);
				amount = UnitConverter.convertVolume(item.getAmount(), VolumeUnit.MILLILITER, pickedVolumeUnit);
				amountText.append(DecimalUtils.format(amount, 1, false));
				amountText.append(' ').append(pickedVolumeUnit);
			}
			comment = item.getComment() == null ? "" : item.getComment().trim();
		}

		// An empty comment hides the comment view and clears its text, so a recycled row drops an
		// old comment.
		if (comment == null || comment.isEmpty()) {
			viewHolder.getSomething(1).setVisibility(View.GONE);
			((TextView)viewHolder.getSomething(1)).setText("");
		} else {
			((TextView)viewHolder.getSomething(1)).setText(comment);
			viewHolder.getSomething(1).setVisibility(View.VISIBLE);
		}
		((TextView)viewHolder.getSomething(2)).setText(amountText.toString());
		// Each view is tagged with its adapter position, so the shared click listener can find the
		// row.
		viewHolder.getLabel().setTag(Integer.valueOf(position));
		viewHolder.getSomething(0).setTag(Integer.valueOf(position));
		viewHolder.getSomething(1).setTag(Integer.valueOf(position));
		viewHolder.getSomething(2).setTag(Integer.valueOf(position));


	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// A null key is treated like a unit system change: the system is re-read and the header
		// reloaded.
		if (key == null || "unitsystem2".equals(key)) {
			unitSystem = activity.getAppContext().getPreferences().getUnitSystem(activity);
			refreshHeaderFromRecipe();
		}

	}

	/**
	 * Picks the unit spinner selection and fills the amount field with the result amount in that
	 * unit. On the first pass with a non-negative initial position, that index is used, falling
	 * back to 0 past the end: with four choices, position 5 selects index 0. Otherwise the
	 * adapter's units of the recipe's amount type are collected. When there is more than one, a
	 * unit is picked for the result amount, and the spinner moves only if getPosition finds an
	 * equal choice.
	 */
	protected void updateUnitSelection(Recipe recipe, boolean isFirstPass) {
		if (headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final UnitChoice unitChoice;
		int pickedUnitIndex = -1;
		if (isFirstPass && (initialUnitPosition >= 0)) {
			pickedUnitIndex = initialUnitPosition < headerHolder.unitSpinner.getAdapter().getCount() ?
					initialUnitPosition : 0;
			unitChoice = (UnitChoice)headerHolder.unitSpinner.getAdapter().getItem(pickedUnitIndex);
		} else {
			final AmountType amountType = recipe.getAmountType();
			if (AmountType.GRAMS.equals(amountType)) {
				final List<WeightUnit> weightUnits = new ArrayList<>();
				for (int i = 0, n = unitAdapter.getCount(); i < n; i++) {
					final UnitChoice choice = (UnitChoice)unitAdapter.getItem(i);
					if (choice != null && choice.getWeightUnit() != null) {
						weightUnits.add(choice.getWeightUnit());
					}
				}
				final WeightUnit weightUnitToUse;
				if (weightUnits.size() > 1) {
					final WeightUnit[] weightUnitArray = new WeightUnit[weightUnits.size()];
					weightUnits.toArray(weightUnitArray);
					weightUnitToUse = UnitConverter.pickWeightUnit(recipe.getResultAmount(), WeightUnit.GRAM,
							weightUnitArray);
				} else {
					weightUnitToUse = weightUnits.get(0);
				}
				unitChoice = new UnitChoice(activity, weightUnitToUse);
			} else {
				final List<VolumeUnit> volumeUnits = new ArrayList<>();
				for (int i = 0, n = unitAdapter.getCount(); i < n; i++) {
					final UnitChoice choice = (UnitChoice)unitAdapter.getItem(i);
					if (choice != null && choice.getVolumeUnit() != null) {
						volumeUnits.add(choice.getVolumeUnit());
					}
				}
				final VolumeUnit volumeUnitToUse;
				if (volumeUnits.size() > 1) {
					final VolumeUnit[] volumeUnitArray = new VolumeUnit[volumeUnits.size()];
					volumeUnits.toArray(volumeUnitArray);
					volumeUnitToUse = UnitConverter.pickVolumeUnit(recipe.getResultAmount(), VolumeUnit.MILLILITER,
							volumeUnitArray);
				} else {
					volumeUnitToUse = volumeUnits.get(0);
				}
				unitChoice = new UnitChoice(activity, volumeUnitToUse);
			}
			pickedUnitIndex = unitAdapter.getPosition(unitChoice);
		}
		if (pickedUnitIndex >= 0) {
			headerHolder.unitSpinner.setSelection(pickedUnitIndex);
			// After a selection change the main layout is handed to a refresh task.
			final View[] views = new View[]{activity.findViewById(R.id.mainLayout)};
			new ViewRefreshTask().execute(views);
		}
		// set correct value:
		final WeightUnit weightUnit = unitChoice.getWeightUnit();
		final VolumeUnit volumeUnit = unitChoice.getVolumeUnit();
		final String showValue;
		// total weight, not water reduction is shown here:
		if (weightUnit != null) {
			showValue = DecimalUtils.format(UnitConverter.convertWeight(recipe.getResultAmount(), WeightUnit.GRAM,
					weightUnit), 1, true);
		} else {
			showValue = DecimalUtils.format(UnitConverter.convertVolume(recipe.getResultAmount(), VolumeUnit.MILLILITER,
					volumeUnit), 1, true);
		}
		headerHolder.amountEdit.setText("");
		headerHolder.amountEdit.append(showValue);

		if (!unitListenerAttached) {
			unitListenerAttached = true;
			attachUnitSpinnerListener();
		}
	}

	/**
	 * Returns -1 when no header exists yet, otherwise the spinner's selected index.
	 */
	int getSelectedUnitPosition() {
		if (headerHolder == null) {
			return -1;
		}
		return headerHolder.unitSpinner.getSelectedItemPosition();
	}

	/**
	 * Reads a non-negative number from a localized decimal field; the EditText passed must be a
	 * LocalizedNumberDecimalEditText. Empty text, a null Editable or a missing activity give 0.
	 * Unparseable or negative values throw IllegalArgumentException with the field label, a colon
	 * added unless already present, a space and the error text.
	 */
	protected double parseDoubleField(EditText editText, int fieldNameId, int errorMessageId) {
		final EditRecipeActivity activity = (EditRecipeActivity)this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return 0d;
		}
		final LocalizedNumberDecimalEditText decimalEditText = (LocalizedNumberDecimalEditText)editText;
		final Editable editable = decimalEditText.getText();
		if (editable == null) {
			return 0d;
		}
		if (editable.toString().isEmpty()) {
			return 0d;
		}
		double value;
		try {
			value = decimalEditText.getTextAsDouble();
		} catch (final NumberFormatException ex) {
			String message = activity.getString(fieldNameId);
			if (!message.endsWith(":")) {
				message += ":";
			}
			message += " " + activity.getString(errorMessageId);
			throw new IllegalArgumentException(message, ex);
		}
		if (value < 0) {
			String message = activity.getString(fieldNameId);
			if (!message.endsWith(":")) {
				message += ":";
			}
			message += " " + activity.getString(errorMessageId);
			throw new IllegalArgumentException(message);
		}
		return value;
	}

}

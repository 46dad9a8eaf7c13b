/*
 * Shows and collects the servings step of adding a food: dietary flags, the favourite and
 * offline-proposal options, a note, a barcode and a list of serving portions. onChanged fills the
 * views from the activity's shared AddFoodConfig, and onFoodStepsChosen reads them back into that
 * config when the SERVINGS step is chosen, rebuilding config.items from the list adapter without
 * the trailing add row. onCreateView must run before onChanged can do anything, because it sets
 * the fragment view, the unit preferences and the add-row item that onChanged puts into the
 * adapter. The fragment registers itself with the activity in onResume and removes itself in
 * onStop, and it reloads the units when the matching preferences change.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaListFragment;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.datadisplay.PortionListAdapter;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import app.ui.callbacks.FoodStepsListener;

import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

public class AddFoodServingsFragment extends AbstractCalneNiaListFragment implements OnChangeListener, FoodStepsListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Read from preferences in onCreateView and again on a unit preference change, then handed to
	 * PortionListAdapter to format the portions.
	 */
	private UnitSystem unitSystem;
	private EnergyUnit energyUnit;

	/**
	 * Pseudo portion appended as the last list row to act as an add-portion entry; it is dropped
	 * when items are copied back to the config, and a click on it calls addUndefinedPortion.
	 */
	private PortionListAdapter.FakeStringPortion addPortionItem;

	/**
	 * Cast assumes the host is AddFoodActivity3; returns null while the fragment is detached,
	 * which every caller checks.
	 */
	private AddFoodActivity3 getFoodActivity() {
		return (AddFoodActivity3) getActivity();
	}

	/**
	 * Vegan implies vegetarian and lactose-free, so ticking vegan ticks both; unticking vegan
	 * leaves the other two as they are.
	 */
	private void onVeganToggled(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			CompoundButton checkBox = (CheckBox) getFragmentView().findViewById(R.id.vegetarianCheckbox);
			if (checkBox != null) {
				checkBox.setChecked(true);
			}

			checkBox = (CheckBox) getFragmentView().findViewById(R.id.lactoseFreeCheckbox);
			if (checkBox != null) {
				checkBox.setChecked(true);
			}
		}
	}

	@Override
	public void onFoodStepsChosen(AddFoodConfig config, AddFoodSteps currentStep) {
		// Only the SERVINGS step writes into the config, so a null config is rejected only in that
		// case; for other steps the config is left untouched.
		if (AddFoodSteps.SERVINGS.equals(currentStep)) {

			if (config == null) {
				throw new IllegalArgumentException("config was null");
			}

			View fragmentView = getFragmentView();
			if (fragmentView != null) {
				final AddFoodActivity3 activity = getFoodActivity();

				if (activity != null && !activity.isFinishing()) {

					// Dietary flags and the barcode exist only in the WORLD and FULL editions, so
					// in other editions the food's flags and config.ean keep their previous
					// values.
					final boolean editionFull = CcnfEdition.FULL.equals(activity.getAppContext().getEdition());
					final boolean editionWorld = CcnfEdition.WORLD.equals(activity.getAppContext().getEdition());

					// flags
					if (editionWorld || editionFull) {
						CompoundButton checkBox = (CheckBox) getFragmentView().findViewById(R.id.vegetarianCheckbox);
						if (checkBox != null) {
							config.food.setVegetarian(checkBox.isChecked());
						}
						checkBox = (CheckBox) getFragmentView().findViewById(R.id.veganCheckbox);
						if (checkBox != null) {
							config.food.setVegan(checkBox.isChecked());
						}
						checkBox = (CheckBox) getFragmentView().findViewById(R.id.lactoseFreeCheckbox);
						if (checkBox != null) {
							config.food.setLactoseFree(checkBox.isChecked());
						}
						checkBox = (CheckBox) getFragmentView().findViewById(R.id.glutenFreeCheckbox);
						if (checkBox != null) {
							config.food.setGlutenFree(checkBox.isChecked());
						}
						checkBox = (CheckBox) getFragmentView().findViewById(R.id.naturalProductCheckbox);
						if (checkBox != null) {
							config.food.setNaturalProduct(checkBox.isChecked());
						}
						// dependencies
						if (config.food.isVegan()) {
							config.food.setVegetarian(true);
							config.food.setLactoseFree(true);
						}
					}

					CheckBox checkBox = fragmentView.findViewById(R.id.favoriteCheckbox);
					if (checkBox != null) {
						config.addToFavorites = checkBox.isChecked();
					}

					checkBox = fragmentView.findViewById(R.id.propose4OfflineAppCheckbox);
					if (checkBox != null) {
						config.proposeForOfflineApp = checkBox.isChecked();
					}

					// The note is kept only while the proposal box is ticked and is set to null
					// otherwise, even if text was typed; if the field is missing, config.note
					// keeps its old value.
					EditText editText = getFragmentView().findViewById(R.id.purineValueSourceEditText);
					if (editText != null) {
						if (config.proposeForOfflineApp) {
							config.note = editText.getText().toString();
						} else {
							config.note = null;
						}
					}

					// Same condition as showBarcodeCard in onChanged: barcode allowed and a
					// non-blank brand. Blank input, or a hidden or missing field, stores null; a
					// food without a brand leaves config.ean unchanged.
					if ((editionWorld || editionFull) && !config.barcodeDisabled) {
						final Food food = config.food;
						if (food != null && !Util.isNullOrTrimEmpty(food.getBrand())) {
							final EditText eanEditText = fragmentView.findViewById(R.id.eanEditText);
							if (eanEditText != null && eanEditText.getVisibility() == View.VISIBLE) {
								final String eanCodeFound = eanEditText.getText().toString().trim();
								if (eanCodeFound.isEmpty()) {
									config.ean = null;
								} else {
									config.ean = eanCodeFound;
								}
							}
							else {
								// missing or not visible
								config.ean = null;
							}
						}
					}

					// servings
					config.items.clear();

					// config.items was already cleared above, so if there is no adapter the config
					// ends up with no portions at all.
					final Adapter listAdapter = getListAdapter();
					if (listAdapter == null) {
						Log.e("AddFoodServingsFragment", "Unable to get list adapter!");
						return;
					}

					final int count = listAdapter.getCount();
					for (int i = 0; i < count; i++) {
						final Portion portion = (Portion) listAdapter.getItem(i);
						// Skips the add row so only real portions reach the config.
						if (!(portion instanceof PortionListAdapter.FakeStringPortion)) {
							config.items.add(portion);
						}
					}
				}
			}

		}
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	/**
	 * Ads are switched off for this screen, which goes with the null ad unit id above.
	 */
	@Override
	protected boolean supportsAds() {
		return false;
	}

	/**
	 * Rebuilds the whole screen from the current config; the currentFragment argument is not used.
	 * Returns early if the view is not created yet, the activity is gone, or the config or its
	 * food is null.
	 */
	@Override
	public void onChanged(boolean currentFragment) {
		if (getFragmentView() != null) {
			final AddFoodActivity3 activity = getFoodActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			final AddFoodConfig config = activity.getConfig();
			if (config == null) {
				Log.e("AddFoodServingsFragment", "config was null");
				return;
			} else if (config.food == null) {
				Log.e("AddFoodServingsFragment", "food was null");
				return;
			}

			TextView nameText = activity.findViewById(R.id.addFoodServingsNameLabel);
			if (nameText != null) {
				// For example, the name "Yoghurt" with the flavour " peach " shows "Yoghurt,
				// peach"; a blank flavour adds nothing.
				String foodName = config.food.getName().trim();
				if (!Util.isTrimEmpty(config.flavour)) {
					foodName += ", " + config.flavour.trim();
				}
				nameText.setText(foodName);
			}

			final boolean editionFull = CcnfEdition.FULL.equals(activity.getAppContext().getEdition());
			final boolean editionWorld = CcnfEdition.WORLD.equals(activity.getAppContext().getEdition());
			final boolean isEditionSupportingFlags = editionWorld || editionFull;
			View propertiesTable = getFragmentView().findViewById(R.id.propertiesTable);
			View dividerRow7 = getFragmentView().findViewById(R.id.dividerRow7);
			if (propertiesTable != null) {
				if (isEditionSupportingFlags) {
					propertiesTable.setVisibility(View.VISIBLE);
					if (dividerRow7 != null) {
						dividerRow7.setVisibility(View.VISIBLE);
					}
					CompoundButton checkBox = (CheckBox) getFragmentView().findViewById(R.id.vegetarianCheckbox);
					if (checkBox != null) {
						checkBox.setChecked(config.food.isVegetarian());
					}
					checkBox = (CheckBox) getFragmentView().findViewById(R.id.veganCheckbox);
					if (checkBox != null) {
						checkBox.setChecked(config.food.isVegan());
					}
					checkBox = (CheckBox) getFragmentView().findViewById(R.id.lactoseFreeCheckbox);
					if (checkBox != null) {
						checkBox.setChecked(config.food.isLactoseFree());
					}
					checkBox = (CheckBox) getFragmentView().findViewById(R.id.glutenFreeCheckbox);
					if (checkBox != null) {
						checkBox.setChecked(config.food.isGlutenFree());
					}
					checkBox = (CheckBox) getFragmentView().findViewById(R.id.naturalProductCheckbox);
					if (checkBox != null) {
						checkBox.setChecked(config.food.isNaturalProduct());
					}
					// natural product flag only in the full edition
					final View row = getFragmentView().findViewById(R.id.naturalProductRow);
					// Within the flag editions the natural-product row is shown only in FULL and
					// hidden in WORLD.
					if (row != null) {
						row.setVisibility(editionFull ? View.VISIBLE : View.GONE);
					}
				} else {
					propertiesTable.setVisibility(View.GONE);
					if (dividerRow7 != null) {
						dividerRow7.setVisibility(View.GONE);
					}
				}
			}

			CompoundButton checkBox = (CheckBox) getFragmentView().findViewById(R.id.favoriteCheckbox);
			if (checkBox != null) {
				// The box is ticked only when the value equals Boolean.TRUE.
				checkBox.setChecked(Boolean.TRUE.equals(config.addToFavorites));
			}
			checkBox = (CheckBox) getFragmentView().findViewById(R.id.propose4OfflineAppCheckbox);
			if (checkBox != null) {
				checkBox.setChecked(config.proposeForOfflineApp);
			}
			EditText editText = getFragmentView().findViewById(R.id.purineValueSourceEditText);
			if (editText != null) {
				// Clearing and then appending leaves the field holding exactly config.note, or
				// nothing when the note is null or empty.
				editText.setEnabled(config.proposeForOfflineApp);
				editText.setText("");
				if (config.note != null && !config.note.isEmpty()) {
					editText.append(config.note);
				}
			}

			if (isEditionSupportingFlags) {
				final String configItemBrand = config.food.getBrand();
				// The barcode card is shown only when barcodes are allowed and the food has a
				// non-blank brand, matching the read-back in onFoodStepsChosen.
				final boolean showBarcodeCard = !config.barcodeDisabled && !Util.isNullOrTrimEmpty(configItemBrand);

				final View barcodeCardView = getFragmentView().findViewById(R.id.barcode_card_view);
				if (barcodeCardView != null) {
					barcodeCardView.setVisibility(showBarcodeCard ? View.VISIBLE : View.GONE);
				}

				// A stored EAN is written only into a visible field; when config.ean is empty,
				// whatever text the field holds is left in place.
				if (showBarcodeCard && !Util.isNullOrEmpty(config.ean)) {
					final TextView eanEditText = getFragmentView().findViewById(R.id.eanEditText);
					if (eanEditText != null && eanEditText.getVisibility() == View.VISIBLE) {
						eanEditText.setText(config.ean);
					}
				}
			}

			final double energy = config.food.getValue(FoodValueIndices.INDEX_ENERGY);
			double scaledEnergy = energy;
			// Energy is scaled by 100 / portion: energy 50 with portion 200 gives 50 * 100 / 200 =
			// 25. A portion of exactly 100, or one of zero or below, leaves the energy unscaled,
			// which also avoids dividing by zero.
			if (config.portion != 100.0) {
				if (!(config.portion <= 0.0)) {
					scaledEnergy = energy * 100.0 / config.portion;
				}
			}
			// Works on a copy so the add row never enters config.items; the capacity leaves room
			// for that one extra row at the end.
			final List<Portion> allItems = new ArrayList<Portion>(config.items.size() + 1);
			allItems.addAll(config.items);
			allItems.add(addPortionItem);
			setListAdapter(new PortionListAdapter(activity, allItems, config.food.getAmountType(), unitSystem, energyUnit,
					scaledEnergy, false, false, activity.getAppContext().getPreferences()));
			// Replacing the adapter resets the list, so the saved scroll position is restored
			// afterwards.
			restoreListScrollPosition();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Returning no view leaves the fragment view unset, so onChanged and onFoodStepsChosen
		// then do nothing.
		final AddFoodActivity3 activity = getFoodActivity();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		devLog("AddFoodServingsFragment", "onCreateView");

		// preferences
		CcnfPreferences preferences = activity.getAppContext().getPreferences();
		energyUnit = preferences.getEnergyUnit(getActivity());
		unitSystem = preferences.getUnitSystem(activity);
		// The add row is recreated with each new view; onChanged appends it after the real
		// portions.
		addPortionItem = new PortionListAdapter.FakeStringPortion(getString(R.string.edit_addportion),
								R.drawable.add_actionbar);

		View view = inflater.inflate(R.layout.add_food_servings_fragment, container, false);
		setFragmentView(view);

		CheckBox veganCheckbox = getFragmentView().findViewById(R.id.veganCheckbox);
		if (veganCheckbox != null) {
			// setChecked calls in onChanged also trigger this listener, so loading a vegan food
			// ticks vegetarian and lactose-free before the lactose-free box is set from the food's
			// own value.
			veganCheckbox.setOnCheckedChangeListener(
					(buttonView, isChecked) -> {
						onVeganToggled(buttonView, isChecked);
					}
											  );
		}

		// The offline-proposal checkbox, its note field, the labels and the divider are shown only
		// in the PURINE edition.
		final boolean editionPurine = CcnfEdition.PURINE.equals(activity.getAppContext().getEdition());
		CheckBox checkBox = getFragmentView().findViewById(R.id.propose4OfflineAppCheckbox);
		if (checkBox != null) {
			checkBox.setVisibility(editionPurine ? View.VISIBLE : View.GONE);
		}
		TextView infoText = getFragmentView().findViewById(R.id.purineValueSourceLabel);
		if (infoText != null) {
			infoText.setVisibility(editionPurine ? View.VISIBLE : View.GONE);
		}
		EditText editText = getFragmentView().findViewById(R.id.purineValueSourceEditText);
		if (editText != null) {
			editText.setVisibility(editionPurine ? View.VISIBLE : View.GONE);
		}
		infoText = getFragmentView().findViewById(R.id.purineValueSourceHintText);
		if (infoText != null) {
			infoText.setVisibility(editionPurine ? View.VISIBLE : View.GONE);
		}
		View divider = getFragmentView().findViewById(R.id.dividerForPropose4OfflineAppCheckbox);
		if (divider != null) {
			divider.setVisibility(editionPurine ? View.VISIBLE : View.GONE);
		}

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final AddFoodActivity3 activity = getFoodActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The list view may already be gone when the click arrives, and getListView then throws
		// IllegalStateException, which is logged instead of rethrown.
		try {
			final Object listItem = getListView().getItemAtPosition(position);
			// Checked before Portion because the add row is itself a Portion and would otherwise
			// be opened for editing.
			if (listItem instanceof PortionListAdapter.FakeStringPortion) {
				activity.addUndefinedPortion();
			}
			else if (listItem instanceof Portion) {
				activity.editPortion((Portion) listItem);
			}
		}
		catch (IllegalStateException e) {
			// the list view may not be available anymore
			Log.w("AddFoodServingsFragment", "Exception while accessing the UI", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final AddFoodActivity3 activity = getFoodActivity();
		if (activity != null) {
			// Registers for step and config changes while the fragment is visible; onStop undoes
			// this, so the pair must stay balanced.
			activity.addStateListener(this);
			activity.addConfigListener(this);
		}
		// Refreshes the views right away in case the config changed while the fragment was not
		// listening.
		onChanged(false);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		final AddFoodActivity3 activity = getFoodActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// A null key, or a change to either unit key, reloads both units and rebuilds the list so
		// the portions show in the new units.
		if (key == null || "unitsystem2".equals(key) || "energyunit".equals(key)) {
			CcnfPreferences preferences = activity.getAppContext().getPreferences();
			energyUnit = preferences.getEnergyUnit(activity);
			unitSystem = preferences.getUnitSystem(activity);
			onChanged(false);
		}
	}

	@Override
	public void onStop() {
		final AddFoodActivity3 activity = getFoodActivity();
		if (activity != null) {
			activity.removeStateListener(this);
			activity.removeConfigListener(this);
		}
		// Listeners are removed before the superclass stops, so no config callback reaches a
		// stopped fragment.
		super.onStop();
	}

}

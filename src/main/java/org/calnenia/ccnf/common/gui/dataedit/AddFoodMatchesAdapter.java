/*
 * Binds a list of food matches to rows built from R.layout.browse_row, one
 * NameProviderWithFavorite per position. The constructor copies the list and reads the energy,
 * fiber and oxalic acid preferences once. It also fills NutrientFormatter's shared name map when
 * that map is not loaded yet. Each bind chooses an icon, label style, category, nutrition summary
 * and brand line for the row. For a food with a category, the category path is loaded
 * asynchronously. A per-bind token on the category view lets a late result write only into the row
 * that asked for it.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.counting.TrafficLightIcons;
import app.counting.NutrientFormatter;
import app.nutrition.FoodCategoryResolver;
import app.nutrition.PurineConverter;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.BasePagingAdapter;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.browse.LabelAndSomethingViewHolder2;
import org.calnenia.ccnf.common.gui.browse.NameProviderWithFavorite;
import org.calnenia.ccnf.common.gui.browse.NameProviderWithIcon;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.INameProvider;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

/**
 * Adapter for paged finds.
 * 
 */
class AddFoodMatchesAdapter extends BasePagingAdapter {

    /**
     * Used for strings, the edition, preferences and the finishing check in the category callback.
     */
    private final AbstractDbAccessingActivity activity;
    /**
     * Attached once to each new row view when it is created, not again on each bind.
     */
    private final View.OnClickListener itemClickListener;
    private final CcnfPreferences preferences;
    /**
     * This and the next three preference values are read once in the constructor. A preference
     * change made later shows up only in a newly built adapter.
     */
    private final EnergyUnit energyUnit;
    private final boolean carbsIncludeFiber;
    private final boolean oxalicAcidFeatureEnabled;
    private final boolean oxalicAcidTrafficLight;
    /**
     * Text shown in the category slot of every favorite row, loaded once in the constructor.
     */
    private final String exactEanText;

    /**
     * Routes the generic bind to the typed overload. The cast holds because both factory methods
     * below create LabelAndSomethingViewHolder2.
     */
    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        onBindItemViewHolder((LabelAndSomethingViewHolder2) holder, position);
    }

    /**
     * @see org.calnenia.android.common.widget.BasePagingAdapter#createNewFooterViewHolderInstance(android.view.View)
     */
    @Override
    protected LabelAndSomethingViewHolder2 createNewFooterViewHolderInstance(final View footerView) {
        // The footer holder gets only the view and no sub-view ids, so the item bind code must not
        // run on it.
        return new LabelAndSomethingViewHolder2(footerView);
    }

    /**
     * @see org.calnenia.android.common.widget.BasePagingAdapter#createNewItemViewHolderInstance(android.view.View)
     */
    @Override
    protected LabelAndSomethingViewHolder2 createNewItemViewHolderInstance(final View rowView) {
        // The ids are passed in the order button, edit, icon, category, nutrition, brand.
        // onBindItemViewHolder reads them back through getSomething(0) to getSomething(5) in that
        // order.
        final LabelAndSomethingViewHolder2 holder = new LabelAndSomethingViewHolder2(rowView, 
                R.id.button,
                R.id.edit, 
                R.id.icon, 
                R.id.categoryLabel, 
                R.id.nutritionLabel, 
                R.id.brandLabel);
        // Row clicks go to the caller's listener. The position tags set at the end of the bind are
        // on the label and slots 0 and 1, not on this row view.
        rowView.setOnClickListener(this.itemClickListener);
        return holder;
    }

    /**
     * @see org.calnenia.android.common.widget.BasePagingAdapter#getItemLayoutResId()
     */
    @Override
    protected int getItemLayoutResId() {
        // Layout inflated for every item row.
        return R.layout.browse_row;
    }

    /**
     * Builds the whole row state in local variables first and then writes all views in one pass.
     * This way every slot is set or hidden on each bind, and a recycled holder keeps nothing from
     * its previous item.
     */
    public void onBindItemViewHolder(final LabelAndSomethingViewHolder2 holder, final int position) {
        // data is bound within a row sub layout:
        final NameProviderWithFavorite row = (NameProviderWithFavorite) this.getItem(position);
        // A null item returns before any view is touched, so the holder keeps whatever it showed
        // before.
        if (row == null) {
            return;
        }
        // A value still null at the end hides its view: category in slot 3, nutrition in slot 4,
        // brand in slot 5.
        String category = null;
        String nutrition = null;
        final INameProvider nameProvider = row.getNameProvider();
        // The category view's tag marks the lookup that may still write into this row.
        holder.getSomething(3).setTag(null);
        // Defaults used by the food branch. The icon and error branches override only the label
        // style.
        int categoryTypeface = Typeface.NORMAL;
        int labelTypeface = Typeface.NORMAL;
        int categoryBgClr = Color.TRANSPARENT;
        int categoryFgClr = Color.BLACK;
        int labelFgClr = Color.BLACK;
        String brand = null;
        // Assigned on every branch, then applied as the background of slot 2.
        int resourceId;
        // Icon rows take their icon from the item, use an italic label and are gray when isGray is
        // set. They show no category, nutrition or brand.
        if (row instanceof NameProviderWithIcon) {
            final NameProviderWithIcon nextIcon = (NameProviderWithIcon) row;
            resourceId = nextIcon.getIconResourceId();
            if (nextIcon.isGray()) {
                labelFgClr = Color.GRAY;
            }
            labelTypeface = Typeface.ITALIC;
        } else if (nameProvider instanceof Food) {
            // Food
            final Food food = (Food) nameProvider;
            // The edition feeds both the traffic-light icon and the nutrition summary below.
            final CcnfEdition edition = this.activity.getAppContext().getEdition();
            resourceId = TrafficLightIcons.getFoodIconResourceId(food, false, edition, this.oxalicAcidTrafficLight);

            // Set food category
            if (row.isFavorite()) {
                // Favorites skip the category lookup and show exactEanText as bold white on red.
                category = this.exactEanText;
                categoryBgClr = Color.RED;
                categoryFgClr = Color.WHITE;
                categoryTypeface = Typeface.BOLD;
            } else {
                final long categoryId = food.getCategoryId();
                // Only positive ids start a lookup. Zero or a negative id leaves category null, so
                // the category view is hidden.
                if (categoryId > 0) {
                    final TextView categoryView = (TextView) holder.getSomething(3);
                    // A fresh identity object per bind. applyCategoryText compares with != so that
                    // only the lookup started by the latest bind of this holder can write.
                    final Object requestToken = new Object();
                    categoryView.setTag(requestToken);
                    final IDataAccessCallback foodPathCallback = new IDataAccessCallback() {

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            // Returns true for every lookup result. applyCategoryText reads and
                            // writes views from these callbacks.
                            return true;
                        }

                        /**
                         * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onCancelled()
                         */
                        @Override
                        public void onCancelled() {
                        }

                        /**
                         * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onFailure(org.calnenia.android.common.dataaccess.error.IDataAccessError)
                         */
                        @Override
                        public void onFailure(final IDataAccessError error) {
                            // Clear category
                            this.applyCategoryText(null);
                        }

                        /**
                         * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onSuccess(java.lang.Object)
                         */
                        @Override
                        public void onSuccess(final Object inResult) {
                            // The result is cast to String, so the loader must deliver the path
                            // text or null.
                            this.onText((String) inResult);
                        }

                        // Forwards to the shared writer used by both success and failure.
                        public void onText(final String foodPath) {
                            this.applyCategoryText(foodPath);
                        }
                        
                        // On failure the argument is null, which hides the category view. An empty
                        // path is handled the same way.
                        private void applyCategoryText(final String foodPath) {
                            // Nothing is written once the activity is finishing.
                            if (AddFoodMatchesAdapter.getActivity(AddFoodMatchesAdapter.this).isFinishing()) {
                                return;
                            }
                            // The row may have been bound to another item since this lookup started.
                            if (categoryView.getTag() != requestToken) {
                                return;
                            }
                            // An empty or null path hides the view. A cancelled lookup never
                            // reaches here and leaves the placeholder showing.
                            if (Util.isNullOrEmpty(foodPath)) {
                                // Hide the category view when there is no path
                                categoryView.setVisibility(View.GONE);
                            } else {
                                // Visibility is set before the text so that a view hidden by an
                                // earlier empty result reappears.
                                categoryView.setVisibility(View.VISIBLE);
                                categoryView.setText(foodPath);
                            }
                        }
                    };
                    // The resolver is obtained per bind from the activity and preferences and
                    // loads the path for categoryId into the callback above.
                    final FoodCategoryResolver fcp = FoodCategoryResolver.getInstance(AddFoodMatchesAdapter.this.activity, AddFoodMatchesAdapter.this.preferences);
                    fcp.loadFoodPath(AddFoodMatchesAdapter.this.activity, foodPathCallback, categoryId);
                    category = " "; // Placeholder, the callback sets the real text
                }
            }

            // Set Brand if there is one
            final String brandStr = food.getBrand();
            // A blank or whitespace-only brand counts as absent. Otherwise it is trimmed before
            // display.
            if (!Util.isNullOrTrimEmpty(brandStr)) {
                brand = brandStr.trim();
            } else {
                // Display "Natural Product" from translation, else leave empty
                if (food.isNaturalProduct()) {
                    // Without a brand, natural products get a localized label. Any other food
                    // leaves brand null, which hides slot 5.
                    brand = this.activity.getString(R.string.browse_natural_product);
                }
            }
            // Resets the label style to normal for foods.
            labelTypeface = Typeface.NORMAL;

            // In the PURINE edition, the raw purine value is passed when the preference is purine,
            // otherwise the value scaled by PurineConverter. Other editions pass -1.0. The third
            // argument tells the formatter whether a brand line follows.
            nutrition = NutrientFormatter.formatFoodSummary(
                edition, food, brand != null, 
                CcnfEdition.PURINE.equals(edition) ? 
                    (this.preferences.isPurine(this.activity) ? 
                        food.getValue(FoodValueIndices.INDEX_PURINE) : 
                            PurineConverter.purineToUricAcid(food.getValue(FoodValueIndices.INDEX_PURINE)))
                        : -1.0,
                this.energyUnit, 
                this.carbsIncludeFiber, 
                this.oxalicAcidFeatureEnabled);
        } else {
            // A row that is neither an icon row nor a food shows the data_error icon with an
            // italic label.
            resourceId = R.drawable.data_error;
            labelTypeface = Typeface.ITALIC;
        }
        // Set foreground and background colors
        holder.getLabel().setTextColor(labelFgClr);
        holder.getLabel().setTypeface(null, labelTypeface);
        holder.getLabel().setText(nameProvider.getName());
        // An icon id with no drawable is only logged, and the icon slot keeps its previous
        // background.
        try {
            holder.getSomething(2).setBackgroundResource(resourceId);
        } catch (Resources.NotFoundException e) {
            Log.e("AddFoodMatchesFoodAdapter", "Unable to find resource for ID " + resourceId);
        }
        // The button and edit slots are always hidden in this list.
        holder.getSomething(0).setVisibility(View.GONE);
        holder.getSomething(1).setVisibility(View.GONE);

        // Set category text field
        if (category == null) {
            holder.getSomething(3).setVisibility(View.GONE);
        } else {
            // Real text is always written. The blank placeholder is written only when the view is
            // not yet visible. A view that is already visible keeps its current text until the
            // lookup result replaces it, so the row does not flash empty.
            if (!Util.isTrimEmpty(category) || holder.getSomething(3).getVisibility() != View.VISIBLE) {
                ((TextView) holder.getSomething(3)).setText(category);
            }
            ((TextView) holder.getSomething(3)).setTypeface(null, categoryTypeface);
            ((TextView) holder.getSomething(3)).setTextColor(categoryFgClr);
            // Favorites get a red background. Every other row resets to transparent, because
            // recycling would otherwise keep the red.
            holder.getSomething(3).setBackgroundColor(categoryBgClr);
            holder.getSomething(3).setVisibility(View.VISIBLE);
        }
        
        // Set summary lines
        if (nutrition == null) {
            // Nutrition is set only for foods and hidden for icon and error rows.
            holder.getSomething(4).setVisibility(View.GONE);
        } else {
            holder.getSomething(4).setVisibility(View.VISIBLE);
            ((TextView) holder.getSomething(4)).setText(nutrition);
        }
        // Brand is null unless a food has a non-blank brand or is a natural product.
        if (brand == null) {
            holder.getSomething(5).setVisibility(View.GONE);
        } else {
            holder.getSomething(5).setVisibility(View.VISIBLE);
            ((TextView) holder.getSomething(5)).setText(brand);
        }
        
        // put row position in all clickable elements:
        holder.getLabel().setTag(Integer.valueOf(position));
        holder.getSomething(0).setTag(Integer.valueOf(position));
        holder.getSomething(1).setTag(Integer.valueOf(position));
    }

    /**
     * Constructor.
     * 
     * @param inActivity activity to provide items
     * @param onClickListener on click listener
     * @param foodMatches matched food items
     */
    AddFoodMatchesAdapter(final AbstractDbAccessingActivity inActivity, final View.OnClickListener onClickListener, final List<NameProviderWithFavorite> foodMatches) {
        // The matches are copied into a new ArrayList, so later changes to the caller's list do
        // not change the adapter's items. A null list fails inside this copy, before the argument
        // checks below run.
        super(
            new ArrayList<NameProviderWithFavorite>(foodMatches),
            false, false);
        // Activity and listener are checked after super because the call to super must come first.
        if (inActivity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (onClickListener == null) {
            throw new IllegalArgumentException("onClickListener was null");
        }
        this.activity = inActivity;
        this.itemClickListener = onClickListener;
        // The preferences object is kept for the purine choice made at bind time and for the
        // category resolver.
        this.preferences = inActivity.getAppContext().getPreferences();
        this.energyUnit = this.preferences.getEnergyUnit(inActivity);
        this.carbsIncludeFiber = this.preferences.isCarbsIncludeFiber(inActivity);
        this.oxalicAcidFeatureEnabled = this.preferences.isOxalicAcidFeatureEnabled(inActivity);
        this.oxalicAcidTrafficLight = this.preferences.isOxalicAcidTrafficLight(inActivity);

        // Init name details if not yet loaded
        if (!NutrientFormatter.isNamesLoaded()) {
            final Map<FoodValueIndices, String> nutrientNames = new HashMap<>();
            nutrientNames.put(FoodValueIndices.INDEX_ENERGY, inActivity.getString(R.string.browse_nutritionname_energy));
            nutrientNames.put(FoodValueIndices.INDEX_PROTEIN, inActivity.getString(R.string.browse_nutritionname_protein));
            nutrientNames.put(FoodValueIndices.INDEX_CARB, inActivity.getString(R.string.browse_nutritionname_carb));
            nutrientNames.put(FoodValueIndices.INDEX_SUGAR, inActivity.getString(R.string.browse_nutritionname_sugar));
            nutrientNames.put(FoodValueIndices.INDEX_FAT, inActivity.getString(R.string.browse_nutritionname_fat));
            nutrientNames.put(FoodValueIndices.INDEX_SFA, inActivity.getString(R.string.browse_nutritionname_sfa));
            nutrientNames.put(FoodValueIndices.INDEX_MUFA, inActivity.getString(R.string.browse_nutritionname_mufa));
            nutrientNames.put(FoodValueIndices.INDEX_PUFA, inActivity.getString(R.string.browse_nutritionname_unsatfat));
            nutrientNames.put(FoodValueIndices.INDEX_CHOLESTEROL, inActivity.getString(R.string.browse_nutritionname_cholesterol));
            nutrientNames.put(FoodValueIndices.INDEX_FIBER, inActivity.getString(R.string.browse_nutritionname_fiber));
            // The natrium entry gets either the salt or the natrium label, under the same index.
            if (this.preferences.isSalt(inActivity)) {
                nutrientNames.put(FoodValueIndices.INDEX_NATRIUM, inActivity.getString(R.string.browse_nutritionname_salt));
            } else {
                nutrientNames.put(FoodValueIndices.INDEX_NATRIUM, inActivity.getString(R.string.browse_nutritionname_natrium));
            }
            nutrientNames.put(FoodValueIndices.INDEX_WATER, inActivity.getString(R.string.browse_nutritionname_water));
            nutrientNames.put(FoodValueIndices.INDEX_ALCOHOL, inActivity.getString(R.string.browse_nutritionname_alcohol));
            nutrientNames.put(FoodValueIndices.INDEX_POTASSIUM, inActivity.getString(R.string.browse_nutritionname_potassium));
            nutrientNames.put(FoodValueIndices.INDEX_CALCIUM, inActivity.getString(R.string.browse_nutritionname_calcium));
            nutrientNames.put(FoodValueIndices.INDEX_IRON, inActivity.getString(R.string.browse_nutritionname_iron));
            nutrientNames.put(FoodValueIndices.INDEX_IODINE, inActivity.getString(R.string.browse_nutritionname_iodine));
            nutrientNames.put(FoodValueIndices.INDEX_MAGNESIUM, inActivity.getString(R.string.browse_nutritionname_magnesium));
            nutrientNames.put(FoodValueIndices.INDEX_ZINC, inActivity.getString(R.string.browse_nutritionname_zinc));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_A, inActivity.getString(R.string.browse_nutritionname_vitamin_a));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_E, inActivity.getString(R.string.browse_nutritionname_vitamin_e));
            nutrientNames.put(FoodValueIndices.INDEX_FOLIC_ACID, inActivity.getString(R.string.browse_nutritionname_folic_acid));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_B1, inActivity.getString(R.string.browse_nutritionname_vitamin_b1));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_B2, inActivity.getString(R.string.browse_nutritionname_vitamin_b2));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_B3, inActivity.getString(R.string.browse_nutritionname_vitamin_b3));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_B6, inActivity.getString(R.string.browse_nutritionname_vitamin_b6));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_B12, inActivity.getString(R.string.browse_nutritionname_vitamin_b12));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_C, inActivity.getString(R.string.browse_nutritionname_vitamin_c));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_D, inActivity.getString(R.string.browse_nutritionname_vitamin_d));
            nutrientNames.put(FoodValueIndices.INDEX_CHLORINE, inActivity.getString(R.string.browse_nutritionname_chlorine));
            nutrientNames.put(FoodValueIndices.INDEX_PHOSPHOR, inActivity.getString(R.string.browse_nutritionname_phosphor));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_K, inActivity.getString(R.string.browse_nutritionname_vitamin_k));
            nutrientNames.put(FoodValueIndices.INDEX_FRUCTOSE, inActivity.getString(R.string.browse_nutritionname_fructose));
            nutrientNames.put(FoodValueIndices.INDEX_STARCH, inActivity.getString(R.string.browse_nutritionname_starch));
            nutrientNames.put(FoodValueIndices.INDEX_VITAMIN_B5, inActivity.getString(R.string.browse_nutritionname_vitamin_b5));
            nutrientNames.put(FoodValueIndices.INDEX_OXALIC_ACID, inActivity.getString(R.string.browse_nutritionname_oxalic_acid));
            // Matches the bind-time choice between the raw purine value and the value converted by
            // PurineConverter.
            if (this.preferences.isPurine(inActivity)) {
                nutrientNames.put(FoodValueIndices.INDEX_PURINE, inActivity.getString(R.string.browse_nutritionname_purine));
            } else {
                nutrientNames.put(FoodValueIndices.INDEX_PURINE, inActivity.getString(R.string.browse_nutritionname_uricacid));
            }
            // Hands the finished map to NutrientFormatter. After that, isNamesLoaded decides
            // whether later adapters skip this block.
            NutrientFormatter.setNameMap(inActivity, nutrientNames);
        }
        // Preload text for "exact ean search result"
        this.exactEanText = inActivity.getString(R.string.add_new_food_matches_exact_ean);
    }

    /**
     * Getter for the activity of the given adapter.
     * 
     * @param adapterObject adapter object
     * 
     * @return activity
     */
    static AbstractDbAccessingActivity getActivity(final AddFoodMatchesAdapter adapterObject) {
        // Static accessor called from the anonymous callback as
        // AddFoodMatchesAdapter.getActivity(AddFoodMatchesAdapter.this).
        return adapterObject.activity;
    }
}

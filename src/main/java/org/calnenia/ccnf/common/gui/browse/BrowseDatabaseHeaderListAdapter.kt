/*
 * Binds a paged browse/search list of foods, categories, shared recipes or lists and provider rows
 * to recycled row views, and binds an optional header with two radio buttons that switch between
 * food search and public-list search. Display preferences and the edition are read once when the
 * adapter is built, so the bind code works from that fixed snapshot. Each item bind tags the
 * favorite, edit and label views with the item's core position (adapter position minus the
 * header). Click handlers created with each view holder use that tag to find the item again.
 * Binding can start background work: a category-path lookup whose callback checks the row's tag
 * before writing, and an update thread for provider rows whose entry count is still unknown.
 */
package org.calnenia.ccnf.common.gui.browse

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.counting.TrafficLightIcons
import app.counting.NutrientFormatter

import app.nutrition.DbFlagProvider
import app.nutrition.FoodCategoryResolver
import app.nutrition.FoodPolicy
import app.nutrition.PurineConverter
import app.nutrition.RecipeFoodChecker

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.ICancelableThread
import org.calnenia.android.common.util.IconUtil
import org.calnenia.android.common.widget.BasePagingAdapter
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.dataedit.EditFoodActivity2
import org.calnenia.ccnf.common.gui.dataedit.EditRecipeActivity
import org.calnenia.ccnf.common.gui.util.ImageResourceMapper
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Favorite
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges
import org.calnenia.ccnf.common.io.data.RecipeData
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.EnergyUnit

import app.locale.LocaleHolder

/**
 * The incoming item list is copied into a new mutable list for the paging base class, so later
 * changes to params.items do not reach the adapter.
 */
class BrowseDatabaseHeaderListAdapter(params: Parameters) :
    BasePagingAdapter(params.items.toMutableList(), params.supportsPublicListsMode, true) {

    /**
     * Bundles the constructor inputs; publicListsMode and browseMode decide which row branches and
     * background threads apply.
     */
    class Parameters(
        val activity: AbstractBrowseDatabaseActivity<*>,
        val fragment: AbstractBrowseDatabaseFragment<*>,
        val itemOnClickListener: View.OnClickListener,
        val supportsPublicListsMode: Boolean,
        val publicListsMode: Boolean,
        val browseMode: Boolean,
        val items: List<NameProviderWithFavorite>
    )

    private companion object {
        private const val TAG = "BrowseDatabaseHeaderListAdapter"
    }

    /**
     * Holds the most recently created header holder; onBindHeaderViewHolder works on the holder it
     * is passed, not on this field.
     */
    private var headerHolder: BrowseDatabaseHeaderViewHolder? = null

    private val activity: AbstractBrowseDatabaseActivity<*> = params.activity
    private val fragment: AbstractBrowseDatabaseFragment<*> = params.fragment
    private val itemOnClickListener: View.OnClickListener = params.itemOnClickListener
    private val publicListsMode: Boolean = params.publicListsMode
    private val browseMode: Boolean = params.browseMode
    /**
     * The preference values below are read only once, here; a later preference change shows only
     * in an adapter built after it.
     */
    private val prefs: CcnfPreferences = activity.appContext.preferences
    private val prefsEnergyUnit: EnergyUnit = prefs.getEnergyUnit(activity)
    private val isCarbsIncludeFiber: Boolean = prefs.isCarbsIncludeFiber(activity)
    private val isOxalicAcidFeature: Boolean = prefs.isOxalicAcidFeatureEnabled(activity)
    private val isOxalicAcidTrafficLight: Boolean = prefs.isOxalicAcidTrafficLight(activity)
    private val isDisplayOfEditButtonForPreInstalledFoodsAlwaysEnabled: Boolean =
        prefs.isDisplayOfEditButtonForPreInstalledFoodsAlwaysEnabled(activity)
    private val displayPlusFoodSymbol: Boolean = prefs.getPlusFoodVisibility(activity)
    private val edition: CcnfEdition = activity.appContext.edition

    /**
     * May be null; rows then get no plus marker even when they qualify.
     */
    private val plusFoodDrawable: Drawable? = IconUtil.getDrawable(activity, R.drawable.seal_24)

    /**
     * Fills the formatter's shared nutrient-name map only if the formatter reports that no names
     * are loaded yet, so the first adapter built supplies the labels.
     */
    init {
        if (!NutrientFormatter.isNamesLoaded()) {
            val tmpNutrientNames = HashMap<FoodValueIndices, String>()
            tmpNutrientNames[FoodValueIndices.INDEX_ENERGY] = activity.getString(R.string.browse_nutritionname_energy)
            tmpNutrientNames[FoodValueIndices.INDEX_PROTEIN] = activity.getString(R.string.browse_nutritionname_protein)
            tmpNutrientNames[FoodValueIndices.INDEX_CARB] = activity.getString(R.string.browse_nutritionname_carb)
            tmpNutrientNames[FoodValueIndices.INDEX_SUGAR] = activity.getString(R.string.browse_nutritionname_sugar)
            tmpNutrientNames[FoodValueIndices.INDEX_FAT] = activity.getString(R.string.browse_nutritionname_fat)
            tmpNutrientNames[FoodValueIndices.INDEX_SFA] = activity.getString(R.string.browse_nutritionname_sfa)
            tmpNutrientNames[FoodValueIndices.INDEX_MUFA] = activity.getString(R.string.browse_nutritionname_mufa)
            tmpNutrientNames[FoodValueIndices.INDEX_PUFA] = activity.getString(R.string.browse_nutritionname_unsatfat)
            tmpNutrientNames[FoodValueIndices.INDEX_CHOLESTEROL] = activity.getString(R.string.browse_nutritionname_cholesterol)
            tmpNutrientNames[FoodValueIndices.INDEX_FIBER] = activity.getString(R.string.browse_nutritionname_fiber)
            // The sodium slot is labelled as salt or as sodium depending on the preference;
            // because of the guard above, a preference change after the map is filled does not
            // relabel it here.
            if (prefs.isSalt(activity)) {
                tmpNutrientNames[FoodValueIndices.INDEX_NATRIUM] = activity.getString(R.string.browse_nutritionname_salt)
            } else {
                tmpNutrientNames[FoodValueIndices.INDEX_NATRIUM] = activity.getString(R.string.browse_nutritionname_natrium)
            }
            tmpNutrientNames[FoodValueIndices.INDEX_WATER] = activity.getString(R.string.browse_nutritionname_water)
            tmpNutrientNames[FoodValueIndices.INDEX_ALCOHOL] = activity.getString(R.string.browse_nutritionname_alcohol)
            tmpNutrientNames[FoodValueIndices.INDEX_POTASSIUM] = activity.getString(R.string.browse_nutritionname_potassium)
            tmpNutrientNames[FoodValueIndices.INDEX_CALCIUM] = activity.getString(R.string.browse_nutritionname_calcium)
            tmpNutrientNames[FoodValueIndices.INDEX_IRON] = activity.getString(R.string.browse_nutritionname_iron)
            tmpNutrientNames[FoodValueIndices.INDEX_IODINE] = activity.getString(R.string.browse_nutritionname_iodine)
            tmpNutrientNames[FoodValueIndices.INDEX_MAGNESIUM] = activity.getString(R.string.browse_nutritionname_magnesium)
            tmpNutrientNames[FoodValueIndices.INDEX_ZINC] = activity.getString(R.string.browse_nutritionname_zinc)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_A] = activity.getString(R.string.browse_nutritionname_vitamin_a)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_E] = activity.getString(R.string.browse_nutritionname_vitamin_e)
            tmpNutrientNames[FoodValueIndices.INDEX_FOLIC_ACID] = activity.getString(R.string.browse_nutritionname_folic_acid)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_B1] = activity.getString(R.string.browse_nutritionname_vitamin_b1)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_B2] = activity.getString(R.string.browse_nutritionname_vitamin_b2)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_B3] = activity.getString(R.string.browse_nutritionname_vitamin_b3)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_B6] = activity.getString(R.string.browse_nutritionname_vitamin_b6)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_B12] = activity.getString(R.string.browse_nutritionname_vitamin_b12)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_C] = activity.getString(R.string.browse_nutritionname_vitamin_c)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_D] = activity.getString(R.string.browse_nutritionname_vitamin_d)
            tmpNutrientNames[FoodValueIndices.INDEX_CHLORINE] = activity.getString(R.string.browse_nutritionname_chlorine)
            tmpNutrientNames[FoodValueIndices.INDEX_PHOSPHOR] = activity.getString(R.string.browse_nutritionname_phosphor)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_K] = activity.getString(R.string.browse_nutritionname_vitamin_k)
            tmpNutrientNames[FoodValueIndices.INDEX_FRUCTOSE] = activity.getString(R.string.browse_nutritionname_fructose)
            tmpNutrientNames[FoodValueIndices.INDEX_STARCH] = activity.getString(R.string.browse_nutritionname_starch)
            tmpNutrientNames[FoodValueIndices.INDEX_VITAMIN_B5] = activity.getString(R.string.browse_nutritionname_vitamin_b5)
            tmpNutrientNames[FoodValueIndices.INDEX_OXALIC_ACID] = activity.getString(R.string.browse_nutritionname_oxalic_acid)
            // The purine slot gets the purine label or the uric acid label, matching the
            // conversion used for the purine value in onBindItemViewHolder.
            if (prefs.isPurine(activity)) {
                tmpNutrientNames[FoodValueIndices.INDEX_PURINE] = activity.getString(R.string.browse_nutritionname_purine)
            } else {
                tmpNutrientNames[FoodValueIndices.INDEX_PURINE] = activity.getString(R.string.browse_nutritionname_uricacid)
            }
            NutrientFormatter.setNameMap(activity, tmpNutrientNames)
        }
    }

    override fun createNewFooterViewHolderInstance(view: View): LabelAndSomethingViewHolder2 =
        LabelAndSomethingViewHolder2(view)

    /**
     * The base class passes the inflated view untyped, so it is cast to View; any other type would
     * throw ClassCastException here.
     */
    override fun createNewHeaderViewHolderInstance(view: Any?): RecyclerView.ViewHolder {
        headerHolder = BrowseDatabaseHeaderViewHolder(view as View)
        return headerHolder as RecyclerView.ViewHolder
    }

    /**
     * Slots 0 to 5 of the holder are used throughout as favorite star, edit button, icon, category
     * label, nutrition label and brand label, in that order.
     */
    override fun createNewItemViewHolderInstance(view: View): LabelAndSomethingViewHolder2 {
        // The edition and header state are captured once per holder and reused by every later
        // click on this recycled view.
        val world = CcnfEdition.WORLD == edition
        val hasHeader = hasHeader()
        val holder = LabelAndSomethingViewHolder2(view,
            R.id.button, R.id.edit, R.id.icon, R.id.categoryLabel, R.id.nutritionLabel,
            R.id.brandLabel
        )
        // Favorite toggle: the view's tag is the core position set during binding. With a header,
        // adapter position 5 is tagged 4 and read back as getItem(5). Items without a tag, out of
        // range or not foods are ignored.
        holder.getSomething(0).setOnClickListener { v ->
            if (v.getTag() != null) {
                val tempPosition = v.getTag() as Int
                if (tempPosition >= 0 && tempPosition < this.getCoreItemCount()) {
                    val item = this.getItem(tempPosition + (if (hasHeader) 1 else 0)) as NameProviderWithFavorite?
                    if (item != null) {
                        val tempNameProvider = item.nameProvider
                        if (tempNameProvider is Food) {
                            val tempFood: Food = tempNameProvider
                            val tempFoodId = tempFood.getId()
                            // The item flag and star image change before the data-access call, and
                            // the default callback's result is not inspected here, so the row does
                            // not wait on the write.
                            val setFavorite = !item.isFavorite()
                            item.setFavorite(setFavorite)
                            v.setBackgroundResource(if (setFavorite) R.drawable.star_yellow else R.drawable.star_grey)
                            if (setFavorite) {
                                val tempFavorite = Favorite()
                                tempFavorite.setId(tempFoodId)
                                // Foods made from recipes keep their favorite state in the
                                // list-favorite store; other foods use the food-favorite store.
                                // Both use the same food id.
                                if (tempFood.isVirtualFromRecipe()) {
                                    activity.appContext.dataAccess.insertListFavorite(
                                        activity, DefaultDataAccessCallbackWithoutErrorCheck(), tempFavorite, false)
                                } else {
                                    activity.appContext.dataAccess.insertFoodFavorite(
                                        activity, DefaultDataAccessCallbackWithoutErrorCheck(), tempFavorite, false)
                                }
                            } else {
                                if (tempFood.isVirtualFromRecipe()) {
                                    activity.appContext.dataAccess.deleteListFavorite(
                                        activity, DefaultDataAccessCallbackWithoutErrorCheck(), tempFoodId)
                                } else {
                                    activity.appContext.dataAccess.deleteFoodFavorite(
                                        activity, DefaultDataAccessCallbackWithoutErrorCheck(), tempFoodId)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Edit button: looks up the item the same way as the star. Deleted foods are never opened,
        // and recipe-backed foods always open the recipe editor.
        holder.getSomething(1).setOnClickListener { v ->
            if (v.getTag() != null) {
                val tempPosition = v.getTag() as Int
                if (tempPosition >= 0 && tempPosition < this.getCoreItemCount()) {
                    val item = this.getItem(tempPosition + (if (hasHeader) 1 else 0)) as NameProviderWithFavorite?
                    if (item != null) {
                        val tempNameProvider = item.nameProvider
                        if (tempNameProvider is Food) {
                            val tempFood: Food = tempNameProvider
                            if (!tempFood.isDeleted()) {
                                // Outside the WORLD edition an ordinary food opens only if
                                // FoodPolicy allows changes. In WORLD, foods in the user-defined
                                // range or with a fake id are refused.
                                if (!tempFood.isVirtualFromRecipe()) {
                                    if (!world && !FoodPolicy.isModifiable(tempFood, activity,
                                            activity.appContext)
                                    ) {
                                        return@setOnClickListener
                                    }
                                    // user-defined or fake foods are not edited in the WORLD edition
                                    if (world &&
                                        (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(tempFood.getId())
                                                || FoodPolicy.isFakeFoodId(tempFood.getId()))
                                    ) {
                                        return@setOnClickListener
                                    }
                                }
                                val intent: Intent = if (tempFood.isVirtualFromRecipe()) {
                                    Intent(activity, EditRecipeActivity::class.java)
                                } else {
                                    Intent(activity, EditFoodActivity2::class.java)
                                }
                                // The id travels under the extra key "extraFoodId", and the result
                                // comes back through the activity's registered editFoodResult
                                // launcher. Nothing is launched while the activity is finishing.
                                if (!activity.isFinishing()) {
                                    intent.putExtra(
                                        "extraFoodId",
                                        tempFood.getId()
                                    )
                                    activity.editFoodResult.launch(intent)
                                    activity.cancelSnackbar()
                                }
                            }
                        }
                    }
                }
            }
        }
        // Clicks on the row itself go to the shared listener, which can read the core position
        // from the label's tag set during binding.
        view.setOnClickListener(itemOnClickListener)
        return holder
    }

    override fun getHeaderLayoutResId(): Int = R.layout.browse_database_list_header

    override fun getItemLayoutResId(): Int = R.layout.browse_row

    /**
     * Runs on every header bind, so both radio buttons are re-enabled and their click listeners
     * are reassigned each time.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        if (activity.isFinishing) {
            return
        }
        val headerHolder = holder as BrowseDatabaseHeaderViewHolder
        headerHolder.foodRadioButton.isEnabled = true
        headerHolder.listRadioButton.isEnabled = true
        // The checked state is written only when it disagrees with publicListsMode. For example,
        // with mode true and the list button unchecked, the list button gets checked; when both
        // already match, nothing is set.
        if (headerHolder.listRadioButton.isChecked != publicListsMode
            || headerHolder.foodRadioButton.isChecked == publicListsMode
        ) {
            if (publicListsMode) {
                headerHolder.listRadioButton.isChecked = true
            } else {
                headerHolder.foodRadioButton.isChecked = true
            }
        }
        // Each button only asks the activity to switch its search mode; the checked state shown
        // here follows the publicListsMode of whatever adapter binds the header next.
        headerHolder.foodRadioButton.setOnClickListener {
            if (!activity.isFinishing()) {
                // switch to food mode
                activity.setSearchPublicLists(false)
            }
        }
        headerHolder.listRadioButton.setOnClickListener {
            if (!activity.isFinishing()) {
                // switch to list mode
                activity.setSearchPublicLists(true)
            }
        }
    }

    /**
     * Picks the row's icon, text style, secondary labels and buttons according to the item and its
     * name provider, then applies them to the holder in one pass at the end.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as LabelAndSomethingViewHolder2

        // bind the given item to the ViewHolder
        val item = getItem(position) as NameProviderWithFavorite?
        holder.getSomething(3).tag = item
        // The category view's tag was set to this item just above, even when the item is null; the
        // async category callback compares against it to detect a recycled row.
        if (item != null) {
            val tempNameProvider = item.nameProvider
            var tempIsFavorite = false
            var categoryName: String? = null
            var nutritionInfo: String? = null
            var brandName: String? = null
            // Defaults cover any unmatched item, such as a RecipeData outside public-list mode:
            // error icon, italic black text, no star, and no edit button (0 means hidden).
            var tempIconId = R.drawable.data_error
            var typeface = Typeface.ITALIC
            var textColor = Color.BLACK
            var showFavoriteButton = false
            var editButtonDrawableId = 0
            var doShowPlusMarker = false
            var isVerificationPending = false
            // The icon variant is tested on the item wrapper itself, not on its name provider, and
            // it takes priority over every provider type.
            if (item is NameProviderWithIcon) {
                val tempItem = item
                tempIconId = tempItem.iconResourceId
                if (tempItem.isGray) {
                    textColor = Color.GRAY
                }
            } else if (tempNameProvider is Category) {
                tempIconId = ImageResourceMapper.getInstance().getResourceId(
                    activity, tempNameProvider.getImageName())
                typeface = Typeface.NORMAL
            } else if (tempNameProvider is Food) {
                var isEmptyRecipe: Boolean
                val tempFood: Food = tempNameProvider
                isEmptyRecipe = RecipeFoodChecker.isEmptyVirtualRecipe(tempFood)
                tempIconId = TrafficLightIcons.getFoodIconResId(
                    tempFood, isEmptyRecipe, edition, isOxalicAcidTrafficLight)
                tempIsFavorite = item.isFavorite()
                // Pending verification needs an unreviewed food in WORLD and an id outside 100001
                // to 300000 inclusive. For example, id 100000 can be pending, while id 100001
                // never is.
                isVerificationPending = !tempFood.isReviewed() && CcnfEdition.WORLD == edition &&
                        !(tempFood.getId() > 100000L && tempFood.getId() < 300001L)
                val tempCategoryId = tempFood.getCategoryId()
                categoryName = null
                // Category text appears only outside browse mode and only for a positive category
                // id. The single space is a placeholder that keeps the label shown while the real
                // text is pending.
                if (tempCategoryId > 0L && !browseMode) {
                    categoryName = " "
                    val catTextView = holder.getSomething(3) as TextView
                    // With no locale in the holder, the category path is loaded asynchronously.
                    // Otherwise the food's comment is used directly as the category text, without
                    // the pending-verification prefix.
                    if (LocaleHolder.INSTANCE.locale == null) {
                        val cbCat = object : IDataAccessCallback<String> {
                            override fun onSuccess(result: String) {
                                displayCategoryName(result)
                            }

                            @SuppressLint("SetTextI18n")
                            private fun displayCategoryName(categoryName2: String?) {
                                // Writes only if the activity is still alive and the view is still
                                // tagged with this same item object (identity check); a recycled
                                // row bound to another item keeps its own text.
                                if (!activity.isFinishing() && catTextView.tag === item) {
                                    // A null or empty result, which includes any failure, hides
                                    // the label. A non-empty result gets the pending-verification
                                    // prefix when it applies.
                                    if (categoryName2 != null && categoryName2.length > 0) {
                                        catTextView.visibility = View.VISIBLE
                                        if (isVerificationPending) {
                                            catTextView.text = activity.getText(R.string.display_verification_pending).toString() + " | " + categoryName2
                                        } else {
                                            catTextView.text = categoryName2
                                        }
                                    } else {
                                        catTextView.visibility = View.GONE
                                    }
                                }
                            }

                            override fun onCancelled() {}
                            override fun onFailure(error: IDataAccessError) {
                                displayCategoryName(null)
                            }

                            // Asks the data layer to deliver onSuccess on the UI thread, since the
                            // callback touches views directly.
                            override fun callOnSuccessFromUiThread(): Boolean = true
                        }
                        FoodCategoryResolver.getInstance(
                            activity, prefs).loadFoodPath(activity, cbCat, tempCategoryId
                        )
                    } else {
                        catTextView.text = tempFood.getComment()
                        categoryName = tempFood.getComment() ?: " "
                    }
                }
                // Empty virtual recipes show list text instead of nutrients, with the food's
                // comment treated as an entry count.
                if (isEmptyRecipe) {
                    // Stays -1 when the comment is null or not an integer. A comment of "3" gives
                    // the list label, then ", 3 " and the plural entries label. "1" uses the
                    // singular label. "0" or a null comment gives the empty label. A non-numeric
                    // comment is appended as is.
                    var numListEntries = -1
                    if (tempFood.getComment() != null) {
                        try {
                            numListEntries = Integer.parseInt(tempFood.getComment())
                        } catch (ignore: NumberFormatException) {
                        }
                    }
                    val sb = StringBuilder()
                    sb.append(activity.getString(R.string.browse_name_list))
                    sb.append(", ")
                    if (numListEntries < 0 && tempFood.getComment() != null) {
                        sb.append(tempFood.getComment())
                    } else if (numListEntries > 0) {
                        if (numListEntries == 1) {
                            sb.append(tempFood.getComment().trim({ it <= ' ' }))
                            sb.append(' ')
                            sb.append(activity.getString(R.string.browse_name_list_entry))
                        } else {
                            sb.append(tempFood.getComment().trim({ it <= ' ' }))
                            sb.append(' ')
                            sb.append(activity.getString(R.string.browse_name_list_entries))
                        }
                    } else {
                        sb.append(activity.getString(R.string.browse_name_list_empty))
                    }
                    nutritionInfo = sb.toString()
                } else {
                    // A blank or missing brand becomes the natural-product label for natural
                    // products and null otherwise; a null brand later hides the brand view.
                    brandName = tempFood.getBrand()
                    if (brandName == null || brandName.isBlank()) {
                        if (tempFood.isNaturalProduct()) {
                            brandName = activity.getString(R.string.browse_natural_product)
                        } else {
                            brandName = null
                        }
                    } else {
                        brandName = brandName.trim { it <= ' ' }
                    }
                    // -1 is passed to the formatter whenever the edition is not PURINE. In PURINE
                    // the stored purine value is shown as is or converted to uric acid, matching
                    // the label chosen in init.
                    var purineAmount = -1.0
                    if (CcnfEdition.PURINE == edition) {
                        if (prefs.isPurine(activity)) {
                            purineAmount = tempFood.getValue(FoodValueIndices.INDEX_PURINE)
                        } else {
                            purineAmount = PurineConverter.purineToUricAcid(
                                tempFood.getValue(FoodValueIndices.INDEX_PURINE))
                        }
                    }
                    // Rows that carry an amount get the detail format for that amount; all other
                    // foods get the per-food summary. Both are told whether a brand line is shown.
                    if (tempNameProvider is BrowseListActivity.FoodAndAmount) {
                        nutritionInfo = NutrientFormatter.formatFoodDetail(
                            edition, tempFood, tempNameProvider.amount,
                            brandName != null, purineAmount, prefsEnergyUnit,
                            isCarbsIncludeFiber, isOxalicAcidFeature)
                    } else {
                        nutritionInfo = NutrientFormatter.formatFoodSummary(
                            edition, tempFood, brandName != null,
                            purineAmount, prefsEnergyUnit, isCarbsIncludeFiber, isOxalicAcidFeature)
                    }
                }
                showFavoriteButton = true
                typeface = Typeface.NORMAL

                // Deleted foods keep 0 and so get no edit button. Recipe-backed foods always get
                // the edit icon.
                if (!tempFood.isDeleted()) {
                    if (!tempFood.isVirtualFromRecipe()) {
                        // The checks run in order: editable outside WORLD; modifiable outside
                        // WORLD with the always-show preference on; removable in WORLD. Anything
                        // else gets the database flag image for the id, and if that is 0 the
                        // button is hidden.
                        if (CcnfEdition.WORLD != edition && tempFood.isEditable()) {
                            editButtonDrawableId = R.drawable.ic_mode_edit_grey
                        } else if (CcnfEdition.WORLD != edition && FoodPolicy.isModifiable(tempFood, activity,
                                activity.appContext
                            ) && isDisplayOfEditButtonForPreInstalledFoodsAlwaysEnabled
                        ) {
                            editButtonDrawableId = R.drawable.ic_mode_edit_grey
                        } else if (CcnfEdition.WORLD == edition && FoodPolicy.isRemovable(tempFood, edition)) {
                            editButtonDrawableId = R.drawable.ic_mode_edit_grey
                        } else {
                            val flagProvider = DbFlagProvider.getInstance()
                            editButtonDrawableId = flagProvider.getFlagResource(
                                activity, activity.appContext,
                                tempFood.getId()
                            )
                        }
                    } else {
                        editButtonDrawableId = R.drawable.ic_mode_edit_grey
                    }
                }
                // The plus marker appears only in the FULL edition with the preference on, for a
                // live, non-recipe food that FoodPolicy judges to have enough nutrients.
                if (displayPlusFoodSymbol && CcnfEdition.FULL == edition && !tempFood.isDeleted() && !isEmptyRecipe
                    && !tempFood.isVirtualFromRecipe() && FoodPolicy.hasEnoughNutrients(tempFood)
                ) {
                    doShowPlusMarker = true
                }
            } else if (tempNameProvider is RecipeData && publicListsMode) {
                val tempList = tempNameProvider
                val isList = tempList.getNumberOfPortions() < 0
                tempIconId = if (isList) {
                    R.drawable.ic_list_grey_small
                } else {
                    R.drawable.bullet_ball_glass_blue
                }
                val sb = StringBuilder()
                if (isList) {
                    sb.append(activity.getString(R.string.browse_name_list))
                } else {
                    sb.append(activity.getString(R.string.browse_name_recipe))
                }
                sb.append(", ")
                val listSize = tempList.getIngredients().size
                if (listSize == 0) {
                    sb.append(activity.getString(R.string.browse_name_list_empty))
                } else if (listSize == 1) {
                    sb.append(Integer.toString(listSize))
                    sb.append(' ')
                    sb.append(activity.getString(R.string.browse_name_list_entry))
                } else {
                    sb.append(Integer.toString(listSize))
                    sb.append(' ')
                    sb.append(activity.getString(R.string.browse_name_list_entries))
                }
                val comment = tempList.getComment()
                // A non-blank comment is appended after " | " on the same nutrition line.
                if (comment != null && !comment.isBlank()) {
                    sb.append(" | ")
                    sb.append(tempList.getComment())
                }
                nutritionInfo = sb.toString()
                typeface = Typeface.NORMAL
            }
            // Text color, typeface, name and plus marker are set on every bind, so values left
            // over from a recycled row are always replaced.
            holder.label.setTextColor(textColor)
            holder.label.setTypeface(null, typeface)
            holder.label.setText(tempNameProvider.getName())
            if (doShowPlusMarker && plusFoodDrawable != null) {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(plusFoodDrawable, null, null, null)
            } else {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            // A missing drawable is only logged; the icon then keeps whatever background it
            // already had.
            try {
                holder.getSomething(2).setBackgroundResource(tempIconId)
            } catch (rnfe: Resources.NotFoundException) {
                Log.e(TAG, "Unable to find resource for ID $tempIconId")
            }
            val starResourceId = if (tempIsFavorite) R.drawable.star_yellow else R.drawable.star_grey
            holder.getSomething(0).setBackgroundResource(starResourceId)
            holder.getSomething(0).visibility = if (showFavoriteButton) View.VISIBLE else View.GONE
            if (editButtonDrawableId == 0) {
                holder.getSomething(1).visibility = View.GONE
            } else {
                holder.getSomething(1).visibility = View.VISIBLE
                holder.getSomething(1).setBackgroundResource(editButtonDrawableId)
            }
            // A null category hides the view. A blank placeholder is written only when the view is
            // not already visible, so a visible label keeps its current text until the async
            // result replaces it. Any other text is written directly.
            if (categoryName == null) {
                holder.getSomething(3).visibility = View.GONE
            } else {
                if (categoryName.isBlank()) {
                    if (holder.getSomething(3).visibility != View.VISIBLE) {
                        (holder.getSomething(3) as TextView).text = categoryName
                    }
                } else {
                    (holder.getSomething(3) as TextView).text = categoryName
                }
                holder.getSomething(3).visibility = View.VISIBLE
            }
            if (nutritionInfo == null) {
                holder.getSomething(4).visibility = View.GONE
            } else {
                holder.getSomething(4).visibility = View.VISIBLE
                (holder.getSomething(4) as TextView).text = nutritionInfo
            }
            if (brandName == null) {
                holder.getSomething(5).visibility = View.GONE
            } else {
                holder.getSomething(5).visibility = View.VISIBLE
                (holder.getSomething(5) as TextView).text = brandName
            }
            // These three tags hold the core position that the click handlers add the header
            // offset back to.
            val hasHeader = hasHeader()
            holder.label.tag = position - (if (hasHeader) 1 else 0)
            holder.getSomething(0).tag = position - (if (hasHeader) 1 else 0)
            holder.getSomething(1).tag = position - (if (hasHeader) 1 else 0)
            // A provider row whose entry count is still negative starts one update thread. The
            // running flag is set first so rebinding the same row does not start a second thread.
            if (tempNameProvider is FakeNameProviderOtherDb &&
                tempNameProvider.getNumEntries() < 0 && !tempNameProvider.isQueryIsRunning()
            ) {
                tempNameProvider.setQueryIsRunning(true)
                val tmpUpd: ICancelableThread = if (browseMode) {
                    BrowseListOtherDbUpdateThread(fragment, item)
                } else {
                    SearchListOtherDbUpdateThread(fragment, item)
                }
                // The thread is registered in the activity's list while holding that list's lock,
                // and only then started, so it is already listed when it begins running.
                synchronized(activity.delayedThreads) {
                    activity.delayedThreads.add(tmpUpd)
                }
                tmpUpd.start()
            }
        }
    }
}

/*
 * Decides, per edition, which actions the app allows on a food: editing, removing, modifying,
 * assigning a barcode and sending feedback. It also writes foods and barcodes to the database and
 * judges a food's data. Every permission check returns false for a null or deleted food before it
 * looks at the edition. The WORLD checks and the barcode check also reject ids in fakeFoodIds.
 * Until registerFakeFoodIds has run, that set is empty, so no id counts as fake.
 */
package app.nutrition

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

object FoodPolicy {

    /**
     * The policy object itself, for the Java callers that read it as a field.
     */
    @JvmField
    val instance: FoodPolicy = this

    private val liquidCategoryIds: Set<Long> = setOf(70, 71, 74, 92, 103, 104)
    /**
     * Filled only by registerFakeFoodIds; the set ignores duplicates, so registering twice adds
     * nothing new.
     */
    private val fakeFoodIds: MutableSet<Long> = LinkedHashSet()

    // A zero value counts once, a positive value counts twice.
    private fun tallyValue(food: Food, index: FoodValueIndices, counter: AtomicInteger) {
        val value = food.getValue(index)
        // A negative or NaN value matches neither branch and adds nothing to the count.
        if (value == 0.0) {
            counter.incrementAndGet()
        } else if (value > 0.0) {
            counter.addAndGet(2)
        }
    }

    fun registerFakeFoodIds(appContext: ICcnfAppContext) {
        // Built-in fake food ids
        fakeFoodIds.add(1112L)
        fakeFoodIds.add(394232L)
        fakeFoodIds.add(394907L)
        fakeFoodIds.add(433149L)
        // A configured id of zero or below means that express food is not set and is skipped.
        if (appContext.fakeExpressEnergyFoodId > 0) {
            fakeFoodIds.add(appContext.fakeExpressEnergyFoodId)
        }
        if (appContext.fakeExpressLegacyEnergyFoodId > 0) {
            fakeFoodIds.add(appContext.fakeExpressLegacyEnergyFoodId)
        }
        if (appContext.fakeExpressFatFoodId > 0) {
            fakeFoodIds.add(appContext.fakeExpressFatFoodId)
        }
        if (appContext.fakeExpressCarbsFoodId > 0) {
            fakeFoodIds.add(appContext.fakeExpressCarbsFoodId)
        }
        if (appContext.fakeExpressProteinFoodId > 0) {
            fakeFoodIds.add(appContext.fakeExpressProteinFoodId)
        }
        if (appContext.fakeExpressPurineFoodId > 0) {
            fakeFoodIds.add(appContext.fakeExpressPurineFoodId)
        }
    }

    /**
     * Only the map's keys are used, and each one links the same ean to that food's id. The
     * existence check keeps a repeated save from inserting an assignment twice.
     */
    fun saveBarcodes(db: ICcnfDatabase, ean: String, foodMap: Map<Food, *>) {
        for (food in foodMap.keys) {
            val assignment = BarcodeAssignment(ean, food.id)
            if (!db.existsBarcode(assignment)) {
                db.insertBarcode(assignment)
            }
        }
    }

    fun saveFoods(db: ICcnfDatabase, foodMap: Map<Food, List<Portion>?>) {
        for (food in foodMap.keys) {
            // For a food that already exists, its old portions are deleted before the new ones are
            // inserted, so the stored portions end up matching the list exactly.
            if (db.existsFood(food.id)) {
                db.updateFood(food)
                db.deletePortionsForFood(food.id)
            } else {
                db.insertFood(food)
            }
            // A null portion list inserts nothing. For an existing food, this leaves it with no
            // portions, because they were deleted just before.
            val portions = foodMap[food]
            if (portions != null) {
                for (portion in portions) {
                    db.insertPortion(portion)
                }
            }
        }
    }

    fun canEditFood(food: Food?, edition: CcnfEdition): Boolean {
        if (food == null || food.isDeleted) {
            return false
        }
        return when (edition) {
            CcnfEdition.PURINE, CcnfEdition.FULL -> food.isEditable
            // In WORLD, only foods built from a recipe can be edited.
            CcnfEdition.WORLD -> food.isVirtualFromRecipe
        }
    }

    /**
     * A barcode can be given to a food that exists as a single product: not to a deleted food, a food
     * made from a recipe or a stand-in food.
     */
    fun canAssignBarcode(food: Food?, edition: CcnfEdition): Boolean {
        // The edition is not consulted here; the same rule holds in every edition.
        if (food == null || food.isDeleted || food.isVirtualFromRecipe) {
            return false
        }
        return !fakeFoodIds.contains(food.id)
    }

    /**
     * Feedback goes to the people who keep the food data, so it is offered for the foods the user
     * cannot change himself.
     */
    fun isFeedbackPossible(food: Food?, edition: CcnfEdition): Boolean = isReadOnly(food, edition)

    fun isFakeFoodId(foodId: Long): Boolean {
        return fakeFoodIds.contains(foodId)
    }

    fun isRemovable(food: Food?, edition: CcnfEdition): Boolean {
        if (food == null || food.isDeleted) {
            return false
        }
        return when (edition) {
            CcnfEdition.PURINE, CcnfEdition.FULL -> food.isEditable
            // In WORLD, a recipe food is always removable. Any other food is removable only when
            // its id lies outside USER_DEFINED_ID_RANGE and is not a fake id.
            CcnfEdition.WORLD -> if (food.isVirtualFromRecipe) {
                true
            } else {
                !IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(food.id) &&
                    !fakeFoodIds.contains(food.id)
            }
        }
    }

    fun isModifiable(food: Food?, context: Context, appContext: ICcnfAppContext): Boolean {
        if (food == null || food.isDeleted) {
            return false
        }
        return when (appContext.edition) {
            // Unlike isRemovable, these editions also allow modification whenever the offline-data
            // transfer preference is on, even for a non-editable food.
            CcnfEdition.PURINE, CcnfEdition.FULL ->
                food.isEditable || appContext.preferences.isTransferOfOfflineDataEnabled(context)
            CcnfEdition.WORLD -> if (food.isVirtualFromRecipe) {
                true
            } else {
                !IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(food.id) &&
                    !fakeFoodIds.contains(food.id)
            }
        }
    }

    /**
     * A food counts as liquid only when measured in millilitres, and then either its category is
     * listed or its energy is below 150. For example, 40 energy in millilitres is liquid in any
     * category.
     */
    fun isLiquid(food: Food): Boolean =
        AmountType.MILLILITERS == food.amountType &&
            (liquidCategoryIds.contains(food.categoryId) ||
                food.getValue(FoodValueIndices.INDEX_ENERGY) < 150.0)

    fun isPredefined(food: Food?, edition: CcnfEdition): Boolean {
        if (food == null || food.isDeleted) {
            return false
        }
        return when (edition) {
            // PURINE treats no food as predefined.
            CcnfEdition.PURINE -> false
            CcnfEdition.FULL -> !food.isVirtualFromRecipe
            CcnfEdition.WORLD ->
                !food.isVirtualFromRecipe &&
                    !IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(food.id) &&
                    !fakeFoodIds.contains(food.id)
        }
    }

    fun isReadOnly(food: Food?, edition: CcnfEdition): Boolean {
        if (food == null || food.isDeleted) {
            return false
        }
        // In WORLD, a food is read-only when it is not a recipe food or came from a public recipe.
        // It must also be outside the user-defined range and not fake. Other editions use the
        // food's own editable flag.
        return if (CcnfEdition.WORLD == edition) {
            (!food.isVirtualFromRecipe || food.wasFromPublicRecipe()) &&
                !IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(food.id) &&
                !fakeFoodIds.contains(food.id)
        } else {
            !food.isEditable
        }
    }

    /**
     * Scores 25 nutrient values: each zero adds 1 and each positive value adds 2. A total of 14 or
     * more passes. For example, 5 positive values and 4 zeros give 10 + 4 = 14, which is enough.
     */
    fun hasEnoughNutrients(food: Food): Boolean {
        // The counter is only shared with tallyValue within this call.
        val counter = AtomicInteger(0)
        tallyValue(food, FoodValueIndices.INDEX_MUFA, counter)
        tallyValue(food, FoodValueIndices.INDEX_PUFA, counter)
        tallyValue(food, FoodValueIndices.INDEX_CHOLESTEROL, counter)
        tallyValue(food, FoodValueIndices.INDEX_STARCH, counter)
        tallyValue(food, FoodValueIndices.INDEX_FRUCTOSE, counter)
        tallyValue(food, FoodValueIndices.INDEX_POTASSIUM, counter)
        tallyValue(food, FoodValueIndices.INDEX_CALCIUM, counter)
        tallyValue(food, FoodValueIndices.INDEX_MAGNESIUM, counter)
        tallyValue(food, FoodValueIndices.INDEX_PHOSPHOR, counter)
        tallyValue(food, FoodValueIndices.INDEX_CHLORINE, counter)
        tallyValue(food, FoodValueIndices.INDEX_IRON, counter)
        tallyValue(food, FoodValueIndices.INDEX_ZINC, counter)
        tallyValue(food, FoodValueIndices.INDEX_IODINE, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_A, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_D, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_E, counter)
        tallyValue(food, FoodValueIndices.INDEX_FOLIC_ACID, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_B1, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_B2, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_B3, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_B5, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_B6, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_B12, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_C, counter)
        tallyValue(food, FoodValueIndices.INDEX_VITAMIN_K, counter)
        return counter.get() >= 14
    }

    /**
     * Repeats the replace until no double space is left. For example, four spaces become two, then
     * one. Tabs and other whitespace are left as they are.
     */
    fun collapseSpaces(s: String?): String? {
        if (s == null) {
            return null
        }
        var result: String = s
        while (result.contains("  ")) {
            result = result.replace("  ", " ")
        }
        return result
    }
}

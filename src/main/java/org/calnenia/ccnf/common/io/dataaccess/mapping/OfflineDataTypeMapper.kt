/*
 * Converts food, purine food, portion and license records between the app's own types and the
 * offline server's client model, in both directions. Each direction is independent: the to-server
 * methods copy local values and blank out server-owned fields, and the from-server methods build a
 * fresh WorldFood or Portion and fill in local defaults for fields the server does not carry.
 * Incoming server timestamps are corrected by subtracting the timezone offset that DateUtil
 * reports for that instant. The object holds no state beyond its log tag, so calls can come in any
 * order.
 */
package org.calnenia.ccnf.common.io.dataaccess.mapping

import android.content.Context
import android.util.Log

import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientFood
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientLicense
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientPurineFood
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientServing
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientServingList

import java.util.ArrayList
import java.util.Date

import org.calnenia.android.common.util.DateNoMilliseconds
import org.calnenia.android.common.util.DateUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit
import org.calnenia.ccnf.common.io.data.UploadIds
import org.calnenia.ccnf.common.io.data.server.WorldFood
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.googleplaybilling.prefs.StoredLicense

object OfflineDataTypeMapper {
    /**
     * Log tag used only when a server license names a product that matches no character.
     */
    private const val TAG = "OfflineDataTypeMapper"

    /**
     * Maps a nullable server flag to a plain Boolean, so both null and false become false.
     */
    private fun convertBooleanFromServer(serverBoolean: Boolean?): Boolean {
        return serverBoolean == true
    }

    /**
     * Skips null values, so a nutrient the server omits keeps whatever default the freshly created
     * food already holds rather than being overwritten with zero.
     */
    private fun setFoodValue(food: Food, index: FoodValueIndices, value: Double?) {
        if (value != null) {
            food.setValue(index, value)
        }
    }

    /**
     * Returns null for a null food; otherwise builds a ClientFood carrying the local id,
     * categories, name, amount type, every nutrient value and four of the diet flags.
     */
    fun convertFoodToServer(food: Food?): ClientFood? {
        if (food == null) {
            return null
        }
        val serverFood = ClientFood()

        serverFood.id = food.id
        // Author, source and dates are left null here, and reviewed is forced to false, so these
        // values come from the server side rather than from the device.
        serverFood.authorId = null
        serverFood.categoryId = food.categoryId
        serverFood.categoryId2 = food.categoryId2
        // An empty local brand is sent as null, and the matching from-server path turns a null
        // brand back into "", so the two directions round-trip.
        serverFood.brand = if (food.brand.isNullOrEmpty()) null else food.brand
        serverFood.name = food.name
        serverFood.reviewed = false
        serverFood.source = null
        serverFood.sourceRef = null
        serverFood.creationDate = null
        // Sends only the amount type's numeric id; convertFullFoodFromServer resolves it back
        // through AmountType.getAmountTypeForId.
        serverFood.amountTypeId = food.amountType.id

        serverFood.energy = food.getValue(FoodValueIndices.INDEX_ENERGY)
        serverFood.fat = food.getValue(FoodValueIndices.INDEX_FAT)
        serverFood.sfa = food.getValue(FoodValueIndices.INDEX_SFA)
        serverFood.mufa = food.getValue(FoodValueIndices.INDEX_MUFA)
        serverFood.pufa = food.getValue(FoodValueIndices.INDEX_PUFA)
        serverFood.transFat = food.getValue(FoodValueIndices.INDEX_TRANS_FAT)
        serverFood.cholesterol = food.getValue(FoodValueIndices.INDEX_CHOLESTEROL)
        serverFood.carbs = food.getValue(FoodValueIndices.INDEX_CARB)
        serverFood.starch = food.getValue(FoodValueIndices.INDEX_STARCH)
        serverFood.sugar = food.getValue(FoodValueIndices.INDEX_SUGAR)
        serverFood.fructose = food.getValue(FoodValueIndices.INDEX_FRUCTOSE)
        serverFood.fiber = food.getValue(FoodValueIndices.INDEX_FIBER)
        serverFood.protein = food.getValue(FoodValueIndices.INDEX_PROTEIN)
        serverFood.natrium = food.getValue(FoodValueIndices.INDEX_NATRIUM)
        serverFood.water = food.getValue(FoodValueIndices.INDEX_WATER)
        serverFood.alcohol = food.getValue(FoodValueIndices.INDEX_ALCOHOL)
        serverFood.potassium = food.getValue(FoodValueIndices.INDEX_POTASSIUM)
        serverFood.calcium = food.getValue(FoodValueIndices.INDEX_CALCIUM)
        serverFood.magnesium = food.getValue(FoodValueIndices.INDEX_MAGNESIUM)
        serverFood.phosphor = food.getValue(FoodValueIndices.INDEX_PHOSPHOR)
        serverFood.chlorine = food.getValue(FoodValueIndices.INDEX_CHLORINE)
        serverFood.iron = food.getValue(FoodValueIndices.INDEX_IRON)
        serverFood.zinc = food.getValue(FoodValueIndices.INDEX_ZINC)
        serverFood.iodine = food.getValue(FoodValueIndices.INDEX_IODINE)
        serverFood.vitaminA = food.getValue(FoodValueIndices.INDEX_VITAMIN_A)
        serverFood.vitaminD = food.getValue(FoodValueIndices.INDEX_VITAMIN_D)
        serverFood.vitaminE = food.getValue(FoodValueIndices.INDEX_VITAMIN_E)
        serverFood.folicAcid = food.getValue(FoodValueIndices.INDEX_FOLIC_ACID)
        serverFood.vitaminB1 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B1)
        serverFood.vitaminB2 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B2)
        serverFood.vitaminB3 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B3)
        serverFood.vitaminB5 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B5)
        serverFood.vitaminB6 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B6)
        serverFood.vitaminB12 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B12)
        serverFood.vitaminC = food.getValue(FoodValueIndices.INDEX_VITAMIN_C)
        serverFood.vitaminK = food.getValue(FoodValueIndices.INDEX_VITAMIN_K)
        serverFood.oxalicAcid = food.getValue(FoodValueIndices.INDEX_OXALIC_ACID)
        serverFood.vegetarian = food.isVegetarian
        serverFood.vegan = food.isVegan
        serverFood.lactoseFree = food.isLactoseFree
        serverFood.glutenFree = food.isGlutenFree
        // naturalProduct is always sent as false, whatever the local food holds.
        serverFood.naturalProduct = false

        serverFood.creationDate = null
        serverFood.changeDate = null

        return serverFood
    }

    /**
     * Returns null for a null server food; otherwise builds a new WorldFood and sets metadata,
     * local-only defaults, the id and then nutrient values, in that order.
     */
    fun convertFullFoodFromServer(context: Context, serverFood: ClientFood?): Food? {
        if (serverFood == null) {
            return null
        }

        val food = WorldFood()

        // Categories are copied only when present, so a missing category leaves the WorldFood
        // default in place.
        serverFood.categoryId?.let { food.categoryId = it.toLong() }
        serverFood.categoryId2?.let { food.categoryId2 = it.toLong() }

        // A missing name falls back to the localized "unknown food" string, which is why this
        // method needs a Context.
        food.name = serverFood.name ?: context.getString(R.string.display_unknown_food_name)
        food.brand = serverFood.brand ?: ""

        // GRAMS is the default and is replaced only when the server supplies an amount type id.
        food.amountType = AmountType.GRAMS
        serverFood.amountTypeId?.let { food.amountType = AmountType.getAmountTypeForId(it.toInt()) }

        food.setVegetarian(convertBooleanFromServer(serverFood.vegetarian))
        food.setVegan(convertBooleanFromServer(serverFood.vegan))
        food.setLactoseFree(convertBooleanFromServer(serverFood.lactoseFree))
        food.setGlutenFree(convertBooleanFromServer(serverFood.glutenFree))
        food.setNaturalProduct(convertBooleanFromServer(serverFood.naturalProduct))

        // server dates are shifted by the local timezone offset
        val creationDate = serverFood.creationDate
        // The offset is taken for the date's own instant and is zero when the date is absent. For
        // example, a server value of 1,000,000,000,000 ms with a reported offset of 3,600,000 ms
        // becomes 999,996,400,000 ms.
        val creationDateOffset = creationDate?.let { DateUtil.getCurrentTimezoneOffset(Date(it.value)).toLong() } ?: 0L
        // A null server date stays null instead of becoming the epoch.
        food.creationDate = creationDate?.let { DateNoMilliseconds(it.value - creationDateOffset) }

        val changeDate = serverFood.changeDate
        val changeDateOffset = changeDate?.let { DateUtil.getCurrentTimezoneOffset(Date(it.value)).toLong() } ?: 0L
        food.changeDate = changeDate?.let { DateNoMilliseconds(it.value - changeDateOffset) }

        food.setIsReviewed(convertBooleanFromServer(serverFood.reviewed))
        // Fields the server model does not carry are reset to fixed local defaults: no exceptions,
        // not deleted, not recipe-derived, empty comment, copiedId -1 and no pending upload.
        food.setWwFlexException(false)
        food.setWwProPlusException(false)
        food.isDeleted = false
        food.setIsVirtualFromRecipe(false)
        food.setWasFromPublicRecipe(false)
        food.comment = ""
        food.copiedId = -1
        food.uploadId = UploadIds.NO_UPLOAD.value

        // The id is applied only when the server sent one, and the extra true is passed to setId
        // as it stands.
        serverFood.id?.let { food.setId(it.toLong(), true) }

        // Every nutrient that convertFoodToServer sends is read back here through setFoodValue, so
        // a null field leaves the food's existing value untouched.
        setFoodValue(food, FoodValueIndices.INDEX_ENERGY, serverFood.energy)
        setFoodValue(food, FoodValueIndices.INDEX_FAT, serverFood.fat)
        setFoodValue(food, FoodValueIndices.INDEX_SFA, serverFood.sfa)
        setFoodValue(food, FoodValueIndices.INDEX_MUFA, serverFood.mufa)
        setFoodValue(food, FoodValueIndices.INDEX_PUFA, serverFood.pufa)
        setFoodValue(food, FoodValueIndices.INDEX_TRANS_FAT, serverFood.transFat)
        setFoodValue(food, FoodValueIndices.INDEX_CHOLESTEROL, serverFood.cholesterol)
        setFoodValue(food, FoodValueIndices.INDEX_CARB, serverFood.carbs)
        setFoodValue(food, FoodValueIndices.INDEX_STARCH, serverFood.starch)
        setFoodValue(food, FoodValueIndices.INDEX_SUGAR, serverFood.sugar)
        setFoodValue(food, FoodValueIndices.INDEX_FRUCTOSE, serverFood.fructose)
        setFoodValue(food, FoodValueIndices.INDEX_FIBER, serverFood.fiber)
        setFoodValue(food, FoodValueIndices.INDEX_PROTEIN, serverFood.protein)
        setFoodValue(food, FoodValueIndices.INDEX_NATRIUM, serverFood.natrium)
        setFoodValue(food, FoodValueIndices.INDEX_WATER, serverFood.water)
        setFoodValue(food, FoodValueIndices.INDEX_ALCOHOL, serverFood.alcohol)
        setFoodValue(food, FoodValueIndices.INDEX_POTASSIUM, serverFood.potassium)
        setFoodValue(food, FoodValueIndices.INDEX_CALCIUM, serverFood.calcium)
        setFoodValue(food, FoodValueIndices.INDEX_MAGNESIUM, serverFood.magnesium)
        setFoodValue(food, FoodValueIndices.INDEX_PHOSPHOR, serverFood.phosphor)
        setFoodValue(food, FoodValueIndices.INDEX_CHLORINE, serverFood.chlorine)
        setFoodValue(food, FoodValueIndices.INDEX_IRON, serverFood.iron)
        setFoodValue(food, FoodValueIndices.INDEX_ZINC, serverFood.zinc)
        setFoodValue(food, FoodValueIndices.INDEX_IODINE, serverFood.iodine)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_A, serverFood.vitaminA)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_D, serverFood.vitaminD)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_E, serverFood.vitaminE)
        setFoodValue(food, FoodValueIndices.INDEX_FOLIC_ACID, serverFood.folicAcid)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_B1, serverFood.vitaminB1)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_B2, serverFood.vitaminB2)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_B3, serverFood.vitaminB3)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_B5, serverFood.vitaminB5)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_B6, serverFood.vitaminB6)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_B12, serverFood.vitaminB12)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_C, serverFood.vitaminC)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_K, serverFood.vitaminK)
        setFoodValue(food, FoodValueIndices.INDEX_OXALIC_ACID, serverFood.oxalicAcid)

        return food
    }

    /**
     * Turns server licenses into StoredLicense objects, one for each license whose product id
     * matches a CharacterEnum entry. A null or empty input yields an empty list.
     */
    fun convertLicensesFromServer(serverLicenses: Collection<ClientLicense>?): List<StoredLicense> {
        val result: MutableList<StoredLicense> = ArrayList()
        if (serverLicenses?.isNotEmpty() == true) {
            for (serverLicense in serverLicenses) {
                // The product id is compared as a string against each character's googleFeatureId,
                // and the first match is used. When nothing matches, the elvis branch logs an
                // error and the license is dropped.
                CharacterEnum.entries.firstOrNull { it.googleFeatureId == serverLicense.productId.toString() }?.let { character ->
                    val creationDateOffset = DateUtil.getCurrentTimezoneOffset(Date(serverLicense.creationDate.value)).toLong()
                    // Unlike the food dates, creationDate, startDate and endDate are read without
                    // null checks, and each is shifted by the offset reported for its own instant.
                    val startDateOffset = DateUtil.getCurrentTimezoneOffset(Date(serverLicense.startDate.value)).toLong()
                    val endDateOffset = DateUtil.getCurrentTimezoneOffset(Date(serverLicense.endDate.value)).toLong()
                    // Missing purchase text fields become empty strings before they are passed to
                    // StoredLicense.
                    val purchaseDetail = serverLicense.purchaseDetail ?: ""
                    val purchaseLocation = serverLicense.purchaseLocation ?: ""
                    val purchaseToken = serverLicense.purchaseToken ?: ""
                    // The stored license is keyed by the character's description rather than by
                    // the server product id. The constant true and the cancelled flag fill the
                    // last two constructor arguments.
                    val storedLicense = StoredLicense(character.description,
                            purchaseDetail,
                            Date(serverLicense.creationDate.value - creationDateOffset),
                            Date(serverLicense.startDate.value - startDateOffset),
                            Date(serverLicense.endDate.value - endDateOffset),
                            serverLicense.purchaseTypeId.toInt(),
                            purchaseLocation,
                            purchaseToken,
                            true,
                            convertBooleanFromServer(serverLicense.cancelled))
                    result.add(storedLicense)
                } ?: Log.e(TAG, "Unable to find character for product ID: ${serverLicense.productId}")
            }
            // Sorts ascending by start date at whole-second resolution. For example, starts at
            // 10,000 and 12,500 ms give (10000 - 12500) / 1000 = -2, so the first comes first,
            // while starts at 10,000 and 10,800 give 0 and compare as equal.
            result.sortWith { o1, o2 -> ((o1.startDate.time - o2.startDate.time) / 1000).toInt() }
        }
        return result
    }

    /**
     * Mirrors convertFullFoodFromServer for purine foods but skips the diet flags. It reads only
     * the smaller nutrient set that ClientPurineFood carries, plus purine.
     */
    fun convertPurineFoodFromServer(context: Context, serverFood: ClientPurineFood?): Food? {
        if (serverFood == null) {
            return null
        }

        // Like the full-food path, this builds a new WorldFood, so fields not set below keep that
        // class's defaults.
        val food = WorldFood()

        serverFood.categoryId?.let { food.categoryId = it.toLong() }
        serverFood.categoryId2?.let { food.categoryId2 = it.toLong() }

        food.name = serverFood.name ?: context.getString(R.string.display_unknown_food_name)
        food.brand = serverFood.brand ?: ""

        food.amountType = AmountType.GRAMS
        serverFood.amountTypeId?.let { food.amountType = AmountType.getAmountTypeForId(it.toInt()) }

        // server dates are shifted by the local timezone offset
        val creationDate = serverFood.creationDate
        val creationDateOffset = creationDate?.let { DateUtil.getCurrentTimezoneOffset(Date(it.value)).toLong() } ?: 0L
        food.creationDate = creationDate?.let { DateNoMilliseconds(it.value - creationDateOffset) }

        val changeDate = serverFood.changeDate
        val changeDateOffset = changeDate?.let { DateUtil.getCurrentTimezoneOffset(Date(it.value)).toLong() } ?: 0L
        food.changeDate = changeDate?.let { DateNoMilliseconds(it.value - changeDateOffset) }

        food.setIsReviewed(convertBooleanFromServer(serverFood.reviewed))
        food.setWwFlexException(false)
        food.setWwProPlusException(false)
        food.isDeleted = false
        food.setIsVirtualFromRecipe(false)
        food.setWasFromPublicRecipe(false)
        food.comment = ""
        food.copiedId = -1
        food.uploadId = UploadIds.NO_UPLOAD.value

        serverFood.id?.let { food.setId(it.toLong(), true) }

        // Only these sixteen values are read. Every other nutrient index keeps the WorldFood
        // default.
        setFoodValue(food, FoodValueIndices.INDEX_ENERGY, serverFood.energy)
        setFoodValue(food, FoodValueIndices.INDEX_FAT, serverFood.fat)
        setFoodValue(food, FoodValueIndices.INDEX_SFA, serverFood.sfa)
        setFoodValue(food, FoodValueIndices.INDEX_MUFA, serverFood.mufa)
        setFoodValue(food, FoodValueIndices.INDEX_PUFA, serverFood.pufa)
        setFoodValue(food, FoodValueIndices.INDEX_CARB, serverFood.carbs)
        setFoodValue(food, FoodValueIndices.INDEX_SUGAR, serverFood.sugar)
        setFoodValue(food, FoodValueIndices.INDEX_FRUCTOSE, serverFood.fructose)
        setFoodValue(food, FoodValueIndices.INDEX_FIBER, serverFood.fiber)
        setFoodValue(food, FoodValueIndices.INDEX_PROTEIN, serverFood.protein)
        setFoodValue(food, FoodValueIndices.INDEX_NATRIUM, serverFood.natrium)
        setFoodValue(food, FoodValueIndices.INDEX_WATER, serverFood.water)
        setFoodValue(food, FoodValueIndices.INDEX_ALCOHOL, serverFood.alcohol)
        setFoodValue(food, FoodValueIndices.INDEX_FOLIC_ACID, serverFood.folicAcid)
        setFoodValue(food, FoodValueIndices.INDEX_VITAMIN_C, serverFood.vitaminC)
        // Purine is the one value this path has that the full-food path does not.
        setFoodValue(food, FoodValueIndices.INDEX_PURINE, serverFood.purine)

        return food
    }

    /**
     * Returns null for a null food; otherwise builds a ClientPurineFood with the same server-owned
     * blanks as convertFoodToServer and the purine nutrient subset.
     */
    fun convertPurineFoodToServer(food: Food?): ClientPurineFood? {
        if (food == null) {
            return null
        }
        val serverFood = ClientPurineFood()

        serverFood.id = food.id
        serverFood.authorId = null
        serverFood.categoryId = food.categoryId
        serverFood.categoryId2 = food.categoryId2
        // Empty brand becomes null, matching the inverse conversion that turns null back into "".
        serverFood.brand = if (food.brand.isNullOrEmpty()) null else food.brand
        serverFood.name = food.name
        serverFood.reviewed = false
        serverFood.source = null
        serverFood.sourceRef = null
        serverFood.creationDate = null
        serverFood.amountTypeId = food.amountType.id

        serverFood.energy = food.getValue(FoodValueIndices.INDEX_ENERGY)
        serverFood.fat = food.getValue(FoodValueIndices.INDEX_FAT)
        serverFood.sfa = food.getValue(FoodValueIndices.INDEX_SFA)
        serverFood.mufa = food.getValue(FoodValueIndices.INDEX_MUFA)
        serverFood.pufa = food.getValue(FoodValueIndices.INDEX_PUFA)
        serverFood.carbs = food.getValue(FoodValueIndices.INDEX_CARB)
        serverFood.sugar = food.getValue(FoodValueIndices.INDEX_SUGAR)
        serverFood.fructose = food.getValue(FoodValueIndices.INDEX_FRUCTOSE)
        serverFood.fiber = food.getValue(FoodValueIndices.INDEX_FIBER)
        serverFood.protein = food.getValue(FoodValueIndices.INDEX_PROTEIN)
        serverFood.natrium = food.getValue(FoodValueIndices.INDEX_NATRIUM)
        serverFood.water = food.getValue(FoodValueIndices.INDEX_WATER)
        serverFood.alcohol = food.getValue(FoodValueIndices.INDEX_ALCOHOL)
        serverFood.folicAcid = food.getValue(FoodValueIndices.INDEX_FOLIC_ACID)
        serverFood.vitaminC = food.getValue(FoodValueIndices.INDEX_VITAMIN_C)
        // Purine is read from the local food even though convertFoodToServer never sends it.
        serverFood.purine = food.getValue(FoodValueIndices.INDEX_PURINE)

        serverFood.creationDate = null
        serverFood.changeDate = null

        return serverFood
    }

    /**
     * Returns null for a null list; otherwise converts each serving and drops any that cannot
     * become a usable Portion.
     */
    fun convertServingsFromServer(serverServings: List<ClientServing>?): List<Portion>? {
        return serverServings?.mapNotNull servings@{
            // The server unit id is resolved to a predefined unit, and an unknown id yields
            // UNDEFINED.
            val portionUnit = PredefinedPortionUnit.getUnitForId(it.predefinedUnitId.toInt())
            // A serving is dropped when its unit is UNDEFINED or it has no weight or volume.
            // Neither can be represented without a custom unit.
            if (PredefinedPortionUnit.UNDEFINED == portionUnit || it.weightOrVolume == null) {
                return@servings null
            }

            val portion = Portion()

            // The local id is 0 and the server serving id goes into externalId, so the portion can
            // be matched to its server record.
            portion.id = 0
            portion.foodId = it.foodId.toLong()
            portion.portionFactor = it.portionFactor.toDouble()
            portion.predefinedPortionUnit = portionUnit
            portion.customUnit = null
            portion.weightOrVolume = it.weightOrVolume.toDouble()
            // Portions that come from the server are marked read-only.
            portion.isReadOnly = true
            portion.externalId = it.id.toLong()

            return@servings portion
        }?.toList()
    }

    /**
     * Always returns a ClientServingList. A null input list gives an empty servings list instead
     * of null.
     */
    fun convertServingsToServer(servings: List<Portion>?, serverFoodId: Long): ClientServingList {
        val clientServings = servings?.mapNotNull servings@{
            // Portions with an UNDEFINED unit are skipped, so custom-unit portions are never sent.
            if (PredefinedPortionUnit.UNDEFINED == it.predefinedPortionUnit) {
                return@servings null
            }

            val clientServing = ClientServing()

            // The id is sent as 0 and every serving is attached to the caller's serverFoodId
            // rather than to the portion's own foodId.
            clientServing.id = 0
            clientServing.foodId = serverFoodId
            clientServing.portionFactor = it.portionFactor
            clientServing.predefinedUnitId = it.predefinedPortionUnit.id
            clientServing.weightOrVolume = it.weightOrVolume

            return@servings clientServing
        }

        // The fallback to an empty ArrayList keeps the servings field non-null when no input list
        // is given.
        return ClientServingList().apply {
            this.servings = clientServings ?: ArrayList()
        }
    }
}

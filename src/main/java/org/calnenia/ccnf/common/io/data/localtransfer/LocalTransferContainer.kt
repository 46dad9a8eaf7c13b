package org.calnenia.ccnf.common.io.data.localtransfer

import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.RecipeData

/**
 * LocalTransferContainer is a container for local data transfer information.
 */
class LocalTransferContainer {

    /** Local Transfer variant for transferring a [Food] item. */
    var transferFood: LocalTransferFood? = null
        /**
         * Only the factory methods set this, so a container has only one of the two transfer
         * variants set.
         */
        private set

    /** Local Transfer variant for transferring a [RecipeData] item. */
    var transferRecipeData: LocalTransferRecipeData? = null
        private set

    companion object {
        /**
         * Simple factory method to create a new container with
         * data for a [Food] item set.
         *
         * @param food       the [Food] item which should be transferred
         * @param portions   the [Portion]s of the [Food] item.
         * @param barcodes   the barcodes associated with the [Food] item.
         * @return a new [LocalTransferContainer] with data set for the food transfer.
         */
        fun of(
            food: Food, portions: List<Portion>,
            barcodes: Set<String>
        ): LocalTransferContainer {
            // transferRecipeData stays null in a container built here.
            return LocalTransferContainer().also {
                it.transferFood = LocalTransferFood.fromFoodAndPortionsAndBarcodes(
                    food, portions, barcodes
                )
            }
        }

        /**
         * Simple factory method to create a new container with
         * data for a [RecipeData] item set.
         *
         * @param recipeData the [RecipeData] whose contained [Food] items should be transferred
         * @param foods      the [Food] items which are part of the recipe
         * @return a new [LocalTransferContainer] with data set for the recipe transfer.
         */
        fun of(
            recipeData: RecipeData,
            foods: List<Food>
        ): LocalTransferContainer {

            // transferFood stays null in a container built here.
            return LocalTransferContainer().also {
                it.transferRecipeData = LocalTransferRecipeData.fromRecipeDataAndFoods(
                    recipeData, foods
                )
            }
        }
    }

}

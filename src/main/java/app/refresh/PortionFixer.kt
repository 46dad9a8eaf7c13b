/*
 * Repairs recipes stored with fewer than one portion by recomputing the count from the recipe, its
 * ingredients and the weights or volumes of its saved portions, then writes each recipe back and
 * logs how many changed; migrate only hands the database to EventCsvImporter.compactEvents.
 */
package app.refresh

import android.util.Log
import app.backup.csv.EventCsvImporter
import app.dataload.RecipePurineCalculator
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

object PortionFixer {

    fun fixPortions(db: ICcnfDatabase) {
        val recipes = db.allRecipeData
        if (recipes.isNotEmpty()) {
            var numFixed = 0
            for (recipeData in recipes) {
                // Catches zero and negative counts; a recipe with one or more portions is left
                // untouched and not counted.
                if (recipeData.numberOfPortions < 1) {
                    val portionItems = db.getPortionsForFood(recipeData.id)
                    val portionSizes = portionItems.map { x -> x.weightOrVolume }.toList()
                    val portions = RecipePurineCalculator.calculatePortionCount(recipeData,
                            recipeData.ingredients, portionSizes)
                    recipeData.numberOfPortions = portions
                    db.updateRecipeData(recipeData, false)
                    numFixed += 1
                }
            }
            Log.i("DbVersion210424", "Found ${recipes.size} recipes, fixed $numFixed number of portions.")
        }
    }

    fun migrate(db: ICcnfDatabase) {
        EventCsvImporter.compactEvents(db)
    }
}

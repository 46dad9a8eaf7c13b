/*
 * Fills in blank recipe names from the food record with the same id, also refreshing the
 * accent-free name, then logs how many were fixed and how many stayed blank because the food was
 * missing or its name was blank too.
 */
package app.refresh

import android.util.Log
import org.calnenia.android.common.util.LocaleUtil
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import textutil.AccentRemover

object RecipeNameFixer {

    fun fixRecipeNames(db: ICcnfDatabase) {
        val recipes = db.allRecipeData
        if (recipes.isNotEmpty()) {
            val currentLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)
            var numFixed = 0
            var numUnfixed = 0
            for (recipeData in recipes) {
                // Trimming every char up to a space treats names made only of spaces or control
                // characters as blank.
                if (recipeData.name.trim { it <= ' ' }.isEmpty()) {
                    val recipe = db.getFood(recipeData.id)
                    var name = recipe?.name?.trim { it <= ' ' } ?: ""
                    if (name.isNotEmpty()) {
                        recipeData.name = name
                        // Only the accent-free copy is lowercased in the display locale;
                        // recipeData.name keeps the food's original case.
                        name = name.lowercase(currentLocale)
                        recipeData.nameNoAccent = AccentRemover.removeAccents(name)
                        numFixed += 1
                        db.updateRecipeData(recipeData, false)
                    } else {
                        numUnfixed += 1
                    }
                }
            }
            Log.i("DbVersion210703",
                    "Found ${recipes.size} recipes, fixed $numFixed recipe names, but was unable to " +
                            "fix another $numUnfixed names.")
        }
    }
}

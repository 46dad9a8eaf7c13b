/*
 * Removes recipe foods from the database in three exclusive transactions: first the portions of
 * every recipe id, then the food rows themselves, then each favorite pointing at a recipe id is
 * moved into the list favorites. The recipe id set is taken once at the start and reused by all
 * phases, so phase three still recognises recipes whose foods are already gone.
 */
package app.refresh

import org.calnenia.ccnf.common.io.database.CcnfDatabaseHelper
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

object FavoriteCleaner {

    fun removeOrphans(db: ICcnfDatabase) {
        val allRecipes = db.allRecipeData

        // phase 1: delete portions for all recipes
        val recipeFoodIds = allRecipes.map { x -> x.id }.toSet()
        // Success is marked and the transaction ended only when this begin call returned true; if
        // a delete throws, success is skipped but finally still ends the transaction.
        val startedPhase1 = db.beginExclusiveTransaction(null)
        try {
            for (foodId in recipeFoodIds) {
                db.deletePortionsForFood(foodId)
            }
            if (startedPhase1) {
                db.setExclusiveTransactionSuccess()
            }
        } finally {
            if (startedPhase1) {
                db.endExclusiveTransaction()
            }
        }

        // phase 2: delete the foods of all recipes
        val startedPhase2 = db.beginExclusiveTransaction(null)
        try {
            // The cast requires db to be a CcnfDatabaseHelper; any other ICcnfDatabase throws
            // ClassCastException on the first id, while an empty recipe set never reaches the
            // cast.
            for (foodId in recipeFoodIds) {
                (db as CcnfDatabaseHelper).deleteFood(foodId)
            }
            if (startedPhase2) {
                db.setExclusiveTransactionSuccess()
            }
        } finally {
            if (startedPhase2) {
                db.endExclusiveTransaction()
            }
        }

        // phase 3: move recipe favorites to the list favorites, skipping duplicates
        val allFavorites = db.allFavorites
        val allListFavorites = db.allListsFavorites
        // Kept mutable so ids inserted below count as present: for favorites with ids 5, 5, 7 and
        // recipe ids {5}, the first 5 is inserted and deleted, the second 5 is only deleted, and 7
        // is left alone.
        val listFavoriteFoodIds = allListFavorites.map { x -> x.id }.toMutableSet()
        val startedPhase3 = db.beginExclusiveTransaction(null)
        try {
            for (favorite in allFavorites) {
                if (favorite.id in recipeFoodIds) {
                    if (favorite.id !in listFavoriteFoodIds) {
                        db.insertListFavorite(favorite)
                        listFavoriteFoodIds.add(favorite.id)
                    }
                    db.deleteFavorite(favorite.id)
                }
            }
            if (startedPhase3) {
                db.setExclusiveTransactionSuccess()
            }
        } finally {
            if (startedPhase3) {
                db.endExclusiveTransaction()
            }
        }
    }
}

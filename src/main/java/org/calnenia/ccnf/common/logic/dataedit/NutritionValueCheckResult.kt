/*
 * Holds one check finding: its severity, the food value index it concerns, and the message text.
 */
package org.calnenia.ccnf.common.logic.dataedit

import org.calnenia.ccnf.common.io.data.FoodValueIndices

data class NutritionValueCheckResult(
		val type: Type,
		val index: FoodValueIndices,
		val message: String) {

	enum class Type {

		WARNING,
		ERROR

	}

}

/*
 * Holds a target value, a consumed value and a ReferenceCriteriaState as an immutable value,
 * compared and hashed by all three fields.
 */
package export

import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState

class PurineBarRawData(val targetValue:Double,val consumptionValue:Double, val purineState: ReferenceCriteriaState){
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is PurineBarRawData) return false
		// compareTo makes NaN equal NaN and keeps 0.0 apart from -0.0, which agrees with hashCode.
		if (targetValue.compareTo(other.targetValue) != 0) return false
		if (consumptionValue.compareTo(other.consumptionValue) != 0) return false
		if (purineState != other.purineState) return false
		return true
	}

	override fun hashCode(): Int {
		var result = targetValue.hashCode()
		result = 31 * result + consumptionValue.hashCode()
		result = 31 * result + purineState.hashCode()
		return result
	}

	override fun toString(): String {
		return "PurineBarRawData(targetValue=$targetValue, consumptionValue=$consumptionValue, purineState=$purineState)"
	}

}

/*
 * Holds a target energy, a consumed energy and their ReferenceCriteriaState; toString prints them
 * under the label EnergyBarRawData.
 */
package export

import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState

data class EnergyBarData(
    val targetEnergy: Double,
    val consumptionEnergy: Double,
    val energyState: ReferenceCriteriaState
) {
    override fun toString(): String =
        "EnergyBarRawData(targetEnergy=$targetEnergy, consumptionEnergy=$consumptionEnergy, energyState=$energyState)"
}

/*
 * Holds the settings for one daily value (name, unit, chart mode and two thresholds) and converts
 * them to and from a JSON object with short key names. fromJson requires every key.
 */
package org.calnenia.ccnf.common.io.prefs

import java.io.Serializable
import org.json.JSONObject

data class DailyValueConfig(
    val index: Int,
    val name: String,
    val unit: String,
    val chartMode: DailyValueChartMode = DailyValueChartMode.START_AT_0,
    val lowerThreshold: Double = Double.MIN_VALUE,
    val upperThreshold: Double = Double.MIN_VALUE
) : Serializable
{
    fun toJson(): JSONObject
    {
        val json = JSONObject()
        json.put(JSON_NAME_INDEX, index)
        json.put(JSON_NAME_NAME, name)
        json.put(JSON_NAME_UNIT, unit)
        json.put(JSON_NAME_CHART_MODE, chartMode.index)
        json.put(JSON_NAME_LOWER_THRESHOLD, lowerThreshold)
        json.put(JSON_NAME_UPPER_THRESHOLD, upperThreshold)
        return json
    }

    companion object
    {
        const val MAX_CONFIGS: Int = 10

        private const val serialVersionUID = 3335744880078132102L

        private const val JSON_NAME_INDEX = "index"
        private const val JSON_NAME_NAME = "name"
        private const val JSON_NAME_UNIT = "unit"
        private const val JSON_NAME_CHART_MODE = "chartMode"
        private const val JSON_NAME_LOWER_THRESHOLD = "loThres"
        private const val JSON_NAME_UPPER_THRESHOLD = "upThres"

        fun fromJson(json: JSONObject): DailyValueConfig
        {
            val index = json.getInt(JSON_NAME_INDEX)
            val name = json.getString(JSON_NAME_NAME)
            val unit = json.getString(JSON_NAME_UNIT)
            // An unknown chart mode index falls back to START_AT_0 instead of failing.
            val chartMode = DailyValueChartMode.fromIndex(json.getInt(JSON_NAME_CHART_MODE))
            val lowerThreshold = json.getDouble(JSON_NAME_LOWER_THRESHOLD)
            val upperThreshold = json.getDouble(JSON_NAME_UPPER_THRESHOLD)
            return DailyValueConfig(index, name, unit, chartMode, lowerThreshold, upperThreshold)
        }
    }
}

/*
 * Holds one nutrition display row: indent, label, optional values, unit and icon.
 */
package export

data class SingleNutritionValues(
    val indentation: Int, val text: String,
    val value1: String?, val divider: String?, val value2: String?, val unit: String?,
    val iconResId: Int? = null
)

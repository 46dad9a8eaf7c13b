/*
 * Describes each export output with a numeric index, the file extension it writes and a list of
 * feature licenses. PNG_SHARE has null instead of a list, while PDF and CSV list the same three
 * features.
 */
package org.calnenia.ccnf.common.gui.export.data

import org.calnenia.ccnf.common.logic.characters.FeatureEnum

enum class ExportDestination(
    val index: Int,
    val fileExtension: String,
    val requiredLicenses: List<FeatureEnum>?
) {
    PDF_FILE_OR_PRINT(0, "pdf", listOf(
        FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO,
        FeatureEnum.FEATURE_PURINE_PRO)),
    PNG_SHARE(1, "png", null),
    CSV_FILE(2, "csv", listOf(
        FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO,
        FeatureEnum.FEATURE_PURINE_PRO))
}

/*
 * Holds an immutable set of sync settings: an on switch, optional date bounds, flags for which
 * data to read, and a cache-time limit.
 */
package org.calnenia.ccnf.common.io.prefs

import org.calnenia.android.common.util.DateNoTime

data class GarmeRaConfig(
    val active: Boolean,
    val minSyncDate: DateNoTime?,
    val readWeightsActive: Boolean,
    val readTrainingsActive: Boolean,
    val trainingsIgnoreWithoutEnergy: Boolean,
    val lastWeightsSyncDate: DateNoTime?,
    val maxDbCacheTimeToday: Long
)

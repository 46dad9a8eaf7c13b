/*
 * Keeps the shared job flow but makes createWorker return a ProEnergyWidgetUpdateWorker for every
 * run.
 */
package org.calnenia.ccnf.common.gui.widget

import androidx.work.Configuration

class ProEnergyWidgetUpdateJob : FreeWidgetUpdateJob() {

    init {
        Configuration.Builder().setJobSchedulerJobIdRange(0, 5000).build()
    }

    override fun createWorker(): ProEnergyWidgetUpdateWorker {
        return ProEnergyWidgetUpdateWorker(application, appContext)
    }
}

/*
 * Keeps the shared job flow but makes createWorker return a ProMacroWidgetUpdateWorker instead of
 * the free worker.
 */
package org.calnenia.ccnf.common.gui.widget

import androidx.work.Configuration

class ProMacroWidgetUpdateJob : FreeWidgetUpdateJob() {

    init {
        Configuration.Builder().setJobSchedulerJobIdRange(0, 5000).build()
    }

    override fun createWorker(): ProMacroWidgetUpdateWorker {
        return ProMacroWidgetUpdateWorker(application, appContext)
    }
}

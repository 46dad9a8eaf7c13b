/*
 * Reuses the free receiver's scheduling with job ID 2000 and the pro energy provider and job
 * classes, so these widgets get a job separate from ID 1000.
 */
package org.calnenia.ccnf.common.gui.widget

class ProEnergyWidgetUpdateReceiver : FreeWidgetUpdateReceiver() {

    override val jobId: Int
        get() = 2000

    override val widgetProviderClass: Class<ProEnergyWidgetProvider>
        get() = ProEnergyWidgetProvider::class.java

    override val widgetUpdateServiceClass: Class<ProEnergyWidgetUpdateService>
        get() = ProEnergyWidgetUpdateService::class.java

    override val widgetUpdateJobClass: Class<ProEnergyWidgetUpdateJob>
        get() = ProEnergyWidgetUpdateJob::class.java
}

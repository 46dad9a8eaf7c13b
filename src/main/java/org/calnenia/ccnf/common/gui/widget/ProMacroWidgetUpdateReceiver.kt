/*
 * Reuses the free receiver's scheduling with job ID 3000 and the pro macro provider and job
 * classes, so these widgets get their own job.
 */
package org.calnenia.ccnf.common.gui.widget

class ProMacroWidgetUpdateReceiver : FreeWidgetUpdateReceiver() {

    override val jobId: Int
        get() = 3000

    override val widgetProviderClass: Class<ProMacroWidgetProvider>
        get() = ProMacroWidgetProvider::class.java

    override val widgetUpdateServiceClass: Class<ProMacroWidgetUpdateService>
        get() = ProMacroWidgetUpdateService::class.java

    override val widgetUpdateJobClass: Class<ProMacroWidgetUpdateJob>
        get() = ProMacroWidgetUpdateJob::class.java
}

package org.calnenia.ccnf.common.gui.widget;

/**
 * Special widget update service for the daily macro nutrients widget.
 * 
 */
public class ProMacroWidgetUpdateService extends FreeWidgetUpdateService {

    /**
     * Each start command gets a new macro worker. The provider class below is used only for null
     * intents.
     */
    @Override
    protected FreeWidgetUpdateWorker createWorker() {
        return new ProMacroWidgetUpdateWorker(getApplication(), getAppContext());
    }

    @Override
    protected Class<?> getWidgetProviderClass() {
        return ProMacroWidgetProvider.class;
    }

}

package org.calnenia.ccnf.common.gui.main

import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData

/**
 * Interface to update values.
 *
 */
interface IUpdateValuesListener {
    /**
     * Update fields.
     *
     * @param loginData the login data
     */
    fun updateValues(loginData: WorldLoginData)
}

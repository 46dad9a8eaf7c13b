/*
 * Simple screen that inflates the permission rationale layout, turns off banner ads and the
 * navigation drawer updates, and closes itself when the layout's close button calls
 * pressedCloseButton.
 */
package org.calnenia.ccnf.common.gui.main

import android.os.Bundle
import android.view.View
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext

/**
 * Common activity for explaining why app requires all those permissions.
 */
class PermissionsRationaleActivity : AbstractCalneNiaActivity<ICcnfAppContext>() {

    override fun disableAskForPermissions(): Boolean {
        return true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        this.setContentView(R.layout.permission_rationale_activity)
    }

    override fun getMainLayoutId(): Int {
        // Returns 0 rather than a view id; the content view is set directly in onCreate.
        return 0
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun updateEnableStateNavDrawerRows() {
        // empty
    }

    override fun updateNavDrawerCounters() {
        // empty
    }

    /**
     * Layout click handler; the View argument is unused.
     */
    fun pressedCloseButton(view: View) {
        this.finish()
    }

}

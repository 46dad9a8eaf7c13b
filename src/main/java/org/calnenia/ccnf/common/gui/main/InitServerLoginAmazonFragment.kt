/*
 * A login tab without ads that inflates the Amazon login layout and adds an options menu with an
 * offline button. The host AbstractLoginActivity enables or disables the login button through
 * IUpdateEnableStateListener. The fragment registers for those updates in onResume and unregisters
 * in onStop. The offline item is visible only in the WORLD edition, and pressing it hands control
 * to the activity.
 */
package org.calnenia.ccnf.common.gui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext

class InitServerLoginAmazonFragment : AbstractCalneNiaFragment(), IUpdateEnableStateListener {

    /**
     * The host is read anew on each access instead of being cached, so each callback sees the
     * current host.
     */
    private val initActivity: AbstractLoginActivity?
        get() = lifecycleActivity as AbstractLoginActivity

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.init, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is stored in fragmentView, which updateEnableState later searches for
        // the login button.
        return inflater.inflate(R.layout.init_server_login_amazon_tab, container, false).also { fragmentView = it }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = initActivity
        // Menu clicks are ignored while the host is missing or finishing.
        if (activity == null || activity.isFinishing) {
            return false
        }
        if (item.itemId == R.id.offlineButton) {
            activity.pressedOfflineButton()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val activity = initActivity
        if (activity != null) {
            // The host's appContext must implement ICcnfAppContext for this cast to work.
            val offline = (activity.appContext as ICcnfAppContext).edition == CcnfEdition.WORLD
            menu.findItem(R.id.offlineButton)?.isVisible = offline
            super.onPrepareOptionsMenu(menu)
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = initActivity
        if (activity != null && !activity.isFinishing) {
            activity.addUpdateListener(this)
        }
    }

    override fun onStop() {
        // Pairs with the registration in onResume, so the activity stops sending enable-state
        // updates once the fragment is stopped.
        initActivity?.removeUpdateListener(this)
        super.onStop()
    }

    override fun supportsAds(): Boolean {
        return false
    }

    /**
     * Called by the host activity for each UI state change. The safe call means a layout without
     * the button just ignores it.
     */
    override fun updateEnableState(enableUi: Boolean) {
        val loginButton = fragmentView.findViewById<View>(R.id.login_with_amazon_button)
        loginButton?.isEnabled = enableUi
    }

}

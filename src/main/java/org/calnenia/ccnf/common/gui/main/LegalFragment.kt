/*
 * Fragment that inflates the legal_fragment layout without attaching it to the container, keeps
 * the view in fragmentView for the base class, and reports no ad support and no ad unit id.
 */
package org.calnenia.ccnf.common.gui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.ccnf.common.R

class LegalFragment : AbstractCalneNiaFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        devLog("LegalFragment", "onCreateView")
        val retv = inflater.inflate(R.layout.legal_fragment, container, false)
        this.fragmentView = retv
        return retv
    }

    override fun supportsAds(): Boolean {
        return false
    }

    override fun getAdMobUnitId(): Nothing? {
        return null
    }
}

/*
 * Inflates a data-bound layout and connects it to a view model scoped to the hosting
 * DailyValueConfigEditActivity, so the activity and this fragment share one
 * DailyValueConfigEditViewModel instance. The view model is built lazily by
 * DailyValueConfigEditViewModelFactory on its first read, which happens in onCreateView only after
 * the host has been checked. The host's intent extras and preferences are passed into that
 * factory.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import app.feedback.ui.DailyValueConfigEditFragmentBinding
import org.calnenia.android.common.app.AbstractCalneNiaFragment

/**
 * "Sub-Fragment"
 */
class DailyValueConfigEditFragment : AbstractCalneNiaFragment() {
    /**
     * Returns "false", because this fragment should not show ads.
     */
    override fun supportsAds(): Boolean {
        return false
    }

    /**
     * Paired with supportsAds returning false: no ad unit id is supplied.
     */
    override fun getAdMobUnitId(): String? = null

    /**
     * Null when the fragment is detached or hosted by another activity type, because the safe cast
     * then yields null.
     */
    private val parentActivity: DailyValueConfigEditActivity?
        get() {
            return activity as? DailyValueConfigEditActivity
        }

    /**
     * activityViewModels scopes the instance to the host activity. The lambda runs only the first
     * time viewModel is read, and the !! throws if the host is not a DailyValueConfigEditActivity
     * at that moment. The intent extras passed here decide between add and edit mode.
     */
    private val viewModel: DailyValueConfigEditViewModel by activityViewModels {
        val parent = parentActivity!!
        DailyValueConfigEditViewModelFactory(
            owner = parent,
            defaultArgs = Bundle(),
            application = parent.application,
            extrasBundle = parent.intent.extras,
            prefs = parent.appContext.preferences
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null here skips inflation, so viewModel is never read and its factory never
        // runs without a matching, live host.
        val parentActivity: DailyValueConfigEditActivity = parentActivity ?: return null
        if (parentActivity.isFinishing) {
            return null
        }
        devLog("DailyValueConfigEditFragment", "onCreateView")
        val binding: DailyValueConfigEditFragmentBinding = DailyValueConfigEditFragmentBinding.inflate(layoutInflater, container, false)
        binding.lifecycleOwner = parentActivity
        fragmentView = binding.root
        // This is the first read of viewModel, which creates it through the factory.
        binding.setViewModel(viewModel)
        return fragmentView
    }
}

/*
 * Builds the feedback screen's content from a data-binding layout and binds it to the
 * FeedbackViewModel owned by the host FeedbackActivity. Because that view model is keyed to the
 * activity, the reason the user picks here is the value pressedNextButton later reads. All ad
 * hooks are switched off.
 */
package org.calnenia.ccnf.common.gui.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider

import ads.HouseAdConfig

import app.feedback.ui.FeedbackFragmentBinding

import org.calnenia.android.common.app.AbstractCalneNiaFragment

/**
 * Fragment of the feedback activity.
 */
class FeedbackFragment : AbstractCalneNiaFragment() {
    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun getImageViewForHouseAdConfig(): HouseAdConfig? {
        return null
    }

    override fun supportsAds(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        devLog(TAG, "onCreateView")
        val hostActivity = activity as FeedbackActivity?
        if (hostActivity != null && !hostActivity.isFinishing) {
            val binding = FeedbackFragmentBinding.inflate(layoutInflater, container, false)
            // Gives LiveData in the bindings a lifecycle, so the views update while the activity
            // is active.
            binding.lifecycleOwner = hostActivity
            setFragmentView(binding.root)

            // bind the view model
            val viewModel = ViewModelProvider(hostActivity, FeedbackViewModelFactory(
                    hostActivity, Bundle(), hostActivity.displayName(),
                    hostActivity.getItemType()!!)
            ).get(FeedbackViewModel::class.java)
            binding.setViewModel(viewModel)
        }
        return fragmentView!!
    }

    companion object {
        private const val TAG = "FeedbackFragment"
    }

}

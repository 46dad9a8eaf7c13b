/*
 * Inflates the weight edit layout with data binding and binds it to the EditWeightViewModel owned
 * by its host activity. It only builds a view inside an EditWeightActivity2 that is not finishing.
 * Because the activity is the provider owner, this fragment and the activity work on the same view
 * model instance.
 */
package org.calnenia.ccnf.common.gui.weight

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider

import app.feedback.ui.EditWeightFragmentBinding

import java.lang.ref.WeakReference

import org.calnenia.android.common.app.AbstractCalneNiaFragment

import app.weightchart.EditWeightViewModel
import app.weightchart.WeightViewModelFactory

class EditWeightFragment2 : AbstractCalneNiaFragment() {

    private lateinit var viewModel: EditWeightViewModel

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun supportsAds(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        devLog("EditWeightFragment2", "onCreateView")
        val editWeightActivity2 = this.activity as? EditWeightActivity2
        if (editWeightActivity2 == null || editWeightActivity2.isFinishing) {
            return null
        }
        val binding: EditWeightFragmentBinding = EditWeightFragmentBinding.inflate(this.layoutInflater, container, false)
        // The activity is the lifecycle owner, so LiveData bound in the layout follows the
        // activity's lifecycle.
        binding.lifecycleOwner = editWeightActivity2
        this.fragmentView = binding.root
        val intent = editWeightActivity2.intent
        // The date is read again here, but it only matters if this fragment creates the view model
        // before the activity does.
        val displayDateLong = intent.extras?.getLong("extraDisplayDate", -1L) ?: -1L
        devLog("EditWeightFragment2", "displayDateLong = $displayDateLong")

        viewModel = ViewModelProvider(editWeightActivity2, WeightViewModelFactory(editWeightActivity2, editWeightActivity2.appContext, displayDateLong, editWeightActivity2, Bundle()))[EditWeightViewModel::class.java]
        viewModel.setContextRef(WeakReference(editWeightActivity2))
        viewModel.setAppContextRef(WeakReference(editWeightActivity2.appContext))
        binding.setViewModel(viewModel)

        return this.fragmentView
    }

    override fun onResume() {
        super.onResume()
        val activity = this.activity as? EditWeightActivity2
        if (activity != null && !activity.isFinishing) {
            // Table spans are applied again on every resume, and only while the host activity is
            // present and not finishing.
            viewModel.applyTableSpans(activity)
        }
    }

}

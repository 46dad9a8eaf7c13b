/*
 * Shows the daily value configs as a vertical, divided list. The view model is shared with the
 * hosting activity and built by the factory from the activity's application and preferences. The
 * fragment observes the view model's configs and rebuilds the list adapter from each value it
 * receives.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.android.common.widget.DividerItemDecoration
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

class DailyValueConfigListFragment : AbstractCalneNiaFragment() {

	private lateinit var recyclerView: RecyclerView
	private val parentActivity: DailyValueConfigListActivity?
		get() = activity as DailyValueConfigListActivity?
	private val viewModel: DailyValueConfigListViewModel by activityViewModels {
		// This lambda runs on the first access of viewModel, which happens only after onCreateView
		// or updateList has checked that the activity is present.
		val activity = parentActivity!!
		DailyValueConfigListViewModelFactory(
			activity.application,
			activity.appContext.preferences
		)
	}

	override fun supportsAds(): Boolean = false
	override fun getAdMobUnitId(): String? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val parentActivity = parentActivity
		// Returning null creates no view, so the observer below is never registered.
		if (parentActivity == null || parentActivity.isFinishing) return null

		devLog("DailyValuesPrefsListFragment", "onCreateView")
		val rootView = inflater.inflate(R.layout.daily_value_config_list_fragment, container, false)
		setFragmentView(rootView)

		val isProfile = parentActivity.getAppContext().isProVersion(
			parentActivity,
			FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO
		)
		// The section is hidden when isProVersion returns true for the three features passed and
		// shown otherwise. The safe call tolerates a layout without that view.
		rootView.findViewById<View>(R.id.cardSection).also {
			it?.visibility = when (isProfile) {
				true -> View.GONE
				else -> View.VISIBLE
			}
		}

		recyclerView = rootView.findViewById(android.R.id.list)
		val layoutManager = LinearLayoutManager(parentActivity)
		layoutManager.orientation = LinearLayoutManager.VERTICAL
		layoutManager.reverseLayout = false
		recyclerView.apply {
			this.layoutManager = layoutManager
			addItemDecoration(DividerItemDecoration(parentActivity, LinearLayoutManager.VERTICAL))
			// An empty adapter gives the list something to bind before the first config list is
			// delivered.
			adapter = DailyValueConfigListAdapter(parentActivity, emptyList())
		}
		// LiveData delivers its current value once the view lifecycle is started, so updateList then
		// runs with the configs read at view model creation.
		viewModel.configs.observe(viewLifecycleOwner) {
			updateList()
		}

		return rootView
	}

	private fun updateList() {
		val parentActivity = parentActivity
		// The observer is tied to the view lifecycle, but the activity may still be finishing or
		// the fragment detached when it fires.
		if (parentActivity == null || parentActivity.isFinishing || isDetached) return

		// A null value falls back to an empty list. Either way the adapter receives its own
		// mutable copy.
		val list = (viewModel.configs.value ?: listOf()).toMutableList()
		// Each update installs a fresh adapter rather than changing the old one's data.
		recyclerView.adapter = DailyValueConfigListAdapter(parentActivity, list)
	}
}

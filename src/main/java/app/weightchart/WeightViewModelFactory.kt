/*
 * Creates the `EditWeightViewModel` through the saved-state factory. It passes the Android
 * context, the app context, the start time given to the constructor and the `SavedStateHandle`
 * that the framework provides.
 */
package app.weightchart

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import org.calnenia.ccnf.common.context.ICcnfAppContext

/**
 * Supplies EditWeightViewModel with the saved-state handle and the start time.
 */
class WeightViewModelFactory(
	private val context: Context,
	private val appContext: ICcnfAppContext,
	private val startTime: Long,
	owner: SavedStateRegistryOwner,
	defaultArgs: Bundle) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
	/**
	 * The same `EditWeightViewModel` type is returned for every requested `modelClass`, so the
	 * cast is unchecked.
	 */
	@Suppress("UNCHECKED_CAST")
	override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T = EditWeightViewModel(context, appContext, startTime, handle) as T
}

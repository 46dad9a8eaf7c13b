/*
 * Builds the list view model from the application and preferences held by the factory. It returns
 * that view model whatever modelClass asks for and ignores extras.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

class DailyValueConfigListViewModelFactory(
	private val application: Application,
	private val prefs: CcnfPreferences
) : ViewModelProvider.Factory {
	override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
		return DailyValueConfigListViewModel(application, prefs) as T
	}
}

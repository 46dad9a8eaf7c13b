/*
 * Holds the daily value configs read from preferences, already sorted, and exposes them read-only
 * as LiveData. They are read once at construction and again on each refreshList call, and each
 * read replaces the whole list.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig

class DailyValueConfigListViewModel(
	application: Application,
	private val prefs: CcnfPreferences
) : AndroidViewModel(application) {

	private val mutableConfigs = MutableLiveData<List<DailyValueConfig>>(emptyList())
	val configs: LiveData<List<DailyValueConfig>> get() = mutableConfigs

	init {
		readConfigsFromPrefs()
	}

	private fun readConfigsFromPrefs() {
		mutableConfigs.value = prefs.getAllDailyValueConfigsSorted(getApplication())
	}

	/**
	 * Setting a LiveData value directly must happen on the main thread, so callers refresh from
	 * there.
	 */
	fun refreshList() {
		readConfigsFromPrefs()
	}
}

/*
 * Shows the user's daily value configurations and lets them add a new one, limited to 10 entries.
 * The add button sits in the toolbar menu and is recomputed from the view model's config list,
 * which is reloaded in onResume and whenever the edit activity returns. Adding launches
 * DailyValueConfigEditActivity through the launcher registered in onCreate, but only for users who
 * hold one of the pro features. Other users get a warning snackbar that depends on the edition.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import launcher.ActivityLauncher
import contract.StartActivityForResultContract
import dialog.DialogClickListener
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditActivity
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

class DailyValueConfigListActivity : AbstractNavDrawerActivity(), DialogClickListener {
    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun suppressInterstitialDisplay(): Boolean {
        return true
    }

    override fun getDateForNextActivity(): Long {
        return 0L
    }

    override fun checkPurineTestPeriod(): Boolean {
        return true
    }

    private val viewModel: DailyValueConfigListViewModel by viewModels {
        DailyValueConfigListViewModelFactory(application, appContext.preferences)
    }

    lateinit var addOrEditResult: ActivityLauncher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog("DailyValuesPrefsListActivity", "onCreate")
        // The result is set before anything else, so the caller receives RESULT_OK however this
        // screen is closed, unless it is changed later.
        setResult(Activity.RESULT_OK)
        // Registration has to happen during onCreate, before the activity is started. The callback
        // ignores the returned result and just reloads the list, so both adding and editing show
        // up.
        addOrEditResult = registerForActivityResult(StartActivityForResultContract()) {
            viewModel.refreshList()
        }
        setContentView(R.layout.daily_value_config_list_activity)
        findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            toolbar.findViewById<TextView>(R.id.toolbar_title)?.setText(R.string.prefs_daily_values_title)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
        // Each change to the config list invalidates the menu, so onPrepareOptionsMenu runs again
        // and recomputes whether the add button is shown.
        viewModel.configs.observe(this) { invalidateOptionsMenu() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.daily_value_config_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val isNavDrawerOpen = isNavDrawerOpen
        val count = viewModel.configs.value?.size ?: 0
        // A null list counts as 0. With 9 configs the button shows, and with 10 it is hidden. It
        // is also hidden while the drawer is open.
        menu.findItem(R.id.addButton)?.let { it.isVisible = !isNavDrawerOpen && count < 10 }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance at the click, so the home/hamburger item opens
        // the drawer instead of reaching the add check.
        if (navDrawerToggle?.onOptionsItemSelected(item) == true) {
            return true
        } else if (item.itemId == R.id.addButton) {
            pressedAddButton()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloading here as well keeps the list current after returning from anywhere, not just
        // from the edit activity.
        viewModel.refreshList()
    }

    private fun pressedAddButton() {
        // The limit is checked again against stored preferences, not the view model value, so a
        // stale list cannot get past the 10-entry cap.
        if (appContext.preferences.getAllDailyValueConfigs(this).size < 10 && !isFinishing) {
            // Billing: Feature "Full & Pro & Platinum" erforderlich, oder einzeln: World Pro bzw. Purine Pro
            if (appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
                // No "extraIndex" extra is sent, unlike the adapter's edit path, which the edit
                // activity can use to tell an add from an edit.
                val intent = Intent(this, DailyValueConfigEditActivity::class.java)
                addOrEditResult.launch(intent)
                // Clears any pro warning snackbar left over from an earlier attempt.
                cancelSnackbar()
            } else if (CcnfEdition.FULL == appContext.edition) {
                displayProPlatinumVersionWarningSnackbar()
            } else {
                displayProVersionWarningSnackbar()
            }
        }
    }

}

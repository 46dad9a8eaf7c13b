/*
 * Provides the host screen for editing a list of items. onCreate checks access, builds the toolbar
 * and navigation drawer, creates the view model through the subclass and adds the subclass's
 * fragment into R.id.content. Subclasses supply the title, the access rule, the view model and the
 * fragment. Menu selections go to the drawer toggle before the default handling, and banner ads
 * are turned off for this screen.
 */
package org.calnenia.ccnf.common.gui.util.listconfig

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

/**
 * Base class for the generic list configuration activity.
 *
 * The actual list displays a copy of the data that may be reordered or removed.
 *
 * @param T the wrapped item type
 * @param W the item wrapper type
 * @param VM the view model type
 */
abstract class AbstractListConfigActivity<T : Any, W : AbstractListConfigItemWrapper<T>, VM : AbstractListConfigViewModel<T, W>> :
    AbstractNavDrawerActivity() {

    /**
     * No ad unit id is given and banner ads are disabled, so list configuration screens show no
     * ads.
     */
    override fun getAdMobUnitId(): String? = null

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun getMainLayoutId(): Int = R.id.mainLayout

    override fun getDateForNextActivity(): Long = 0L

    /**
     * String resource set on the custom toolbar_title view, not on the action bar's own title.
     */
    @get:StringRes
    abstract val titleResId: Int

    /**
     * When true, onCreate finishes the activity unless the app context reports one of the three
     * listed pro features.
     */
    abstract fun requiresProPlatinumVersionOrProAccount(): Boolean

    abstract fun createViewModel(): VM

    abstract fun createFragment(): AbstractListConfigFragment<T, W, VM>

    /**
     * Set in onCreate after the access check, so it stays uninitialized when the activity finishes
     * early.
     */
    protected lateinit var viewModel: VM

    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before any layout is set, so a denied user never sees the screen; the early
        // return also skips the toolbar, drawer, view model and fragment.
        if (requiresProPlatinumVersionOrProAccount() && !(appContext as ICcnfAppContext).isProVersion(
                this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO
            )
        ) {
            finish()
            return
        }
        setContentView(R.layout.listconfig_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.findViewById<TextView>(R.id.toolbar_title)?.setText(titleResId)
            setSupportActionBar(toolbar)
            // The built-in title is hidden because the title is already shown through
            // toolbar_title.
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)

        // A new view model is created on every onCreate, including after recreation.
        viewModel = createViewModel()

        // On recreation the fragment manager restores the earlier fragment, so adding another here
        // would put a second copy into R.id.content.
        if (savedInstanceState == null) {
            val fragment = createFragment()
            supportFragmentManager.beginTransaction().add(R.id.content, fragment).commit()
        }
    }

    /**
     * The drawer toggle gets the item first; if it is absent or does not consume it, the default
     * handling runs.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return (navDrawerToggle != null && navDrawerToggle!!.onOptionsItemSelected(item)) || super.onOptionsItemSelected(
            item
        )
    }
}

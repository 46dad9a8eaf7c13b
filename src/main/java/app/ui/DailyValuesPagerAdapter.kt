/*
 * Supplies two ViewPager2 pages: the list fragment at position 0 and the chart fragment at
 * position 1, each created new when the pager asks for it.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import org.calnenia.ccnf.common.gui.dailyvalues.DailyValueChartFragment
import org.calnenia.ccnf.common.gui.dailyvalues.DailyValueListFragment

class DailyValuesPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 2

    /**
     * Any position other than 0 or 1 throws.
     */
    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> DailyValueListFragment()
        1 -> DailyValueChartFragment()
        else -> throw IllegalArgumentException("position is invalid: $position")
    }
}

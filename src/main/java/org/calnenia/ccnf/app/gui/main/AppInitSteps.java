package org.calnenia.ccnf.app.gui.main;

import androidx.fragment.app.Fragment;

import org.calnenia.ccnf.common.gui.main.IInitStep;
import org.calnenia.ccnf.common.gui.main.InitBirthdayFragment;
import org.calnenia.ccnf.common.gui.main.InitChangeLogFragment;
import org.calnenia.ccnf.common.gui.main.InitDbLocaleFragment;
import org.calnenia.ccnf.common.gui.main.InitDietTipsFragment;
import org.calnenia.ccnf.common.gui.main.InitDietVariantsFragment;
import org.calnenia.ccnf.common.gui.main.InitGenderFragment;
import org.calnenia.ccnf.common.gui.main.InitUserHeightFragment;
import org.calnenia.ccnf.common.gui.main.InitUserWeightDesiredFragment;
import org.calnenia.ccnf.common.gui.main.InitUserWeightFragment;
import org.calnenia.ccnf.common.gui.main.InitWaitFragment;

/**
 * Enumeration to control application's initialization steps.<br>
 * Enters order of execution.
 * 
 */
enum AppInitSteps implements IInitStep {

    /** Initialization step that lets user enter body height. */
    PREFS_HEIGHT(InitUserHeightFragment.class),

    /** Initialization step that lets user enter current birthday. */
    PREFS_BIRTHDAY(InitBirthdayFragment.class),

    /** Initialization step that lets user enter current gender. */
    PREFS_GENDER(InitGenderFragment.class),

    /** Initialization step that lets user enter current weight. */
    PREFS_WEIGHT(InitUserWeightFragment.class),

    /** Initialization step that lets user enter desired weight. */
    PREFS_WEIGHT_DESIRED(InitUserWeightDesiredFragment.class),

    /** Initialization step that lets user select diet variants. */
    PREFS_DIET_VARIANTS(InitDietVariantsFragment.class),

    /** Initialization step that shows diet tips. */
    PREFS_DIET_TIPS(InitDietTipsFragment.class),

    /** Initialization step that lets user select a DB locale. */
    PREFS_DB_LOCALE(InitDbLocaleFragment.class),

    /** Initialization step that shows change log. */
    CHANGE_LOG(InitChangeLogFragment.class),

    /** Default wait initialization step. */
    DEFAULT_WAIT(InitWaitFragment.class),

    /**
     * The declaration order above is the order values() returns. AppInitStepsConfiguration
     * collects steps in that order, so moving a constant changes when its screen appears.
     */
    ;

    /** Class of fragment that will be instantiated when this step is chosen. */
    private final Class fragmentClass;

    /**
     * Constructor.
     * 
     * @param fragmentClass
     *            {@link Class} of fragment to instantiate
     */
    private AppInitSteps(final Class fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    @Override
    public boolean isWaitFragment() {
        // Only DEFAULT_WAIT counts as the wait step.
        return this.equals(DEFAULT_WAIT);
    }

    @Override
    public Fragment getFragment() throws IllegalAccessException, InstantiationException {
        // Each call creates a new fragment by reflection. The fragment class therefore needs an
        // accessible no-argument constructor, and any failure is passed to the caller as the
        // declared exceptions.
        return (Fragment) this.fragmentClass.newInstance();
    }

}

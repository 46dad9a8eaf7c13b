package org.calnenia.android.common.helpcard;

import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.DateNoTime;

/**
 * Abstract base class for help card managers.
 * To create a manager, extend this class.
 * <p>Call <code>addHelpCardClass(helpCardId, helpCardClass);</code>
 * for every available help card and
 * <code>setHelpCardDisplayerIdList(helpCardDisplayerId, helpCardIdList);</code>
 * for every help card displayer.</p>
 * <p>The help cards for each displayer are presented in a cycled fashion; the cycle
 * advances at most once per day.</p>
 * <p>If the user dismisses a help card displayer, it will not be displayed again until
 * the stored dismiss date has passed.</p>
 */
public abstract class AbstractHelpCardManager implements IHelpCardManager {

    private final SparseArray<List<Integer>> displayerListArray =
            new SparseArray<List<Integer>>();
    private final SparseArray<Class<? extends IHelpCard>> helpCardArray =
            new SparseArray<Class<? extends IHelpCard>>();

    /**
     * A value of -1 means the state is not loaded yet. The first getHelpCard call replaces it with
     * the persisted counter and runs init.
     */
    private int counter = -1;

    /**
     * Null until the very first card request ever. After that it holds the time of the last daily
     * advance, mirrored in the preferences.
     */
    private Date lastCounterIncDate;

    /**
     * Inserts a help card class into the list of all help cards this manager manages.
     * Call this method in your implementation of {@link #init(AbstractCalneNiaActivity)}.
     * 
     * @param helpCardId
     *            help card ID to be associated with help card class 
     * @param clazz
     *            help card class
     */
    protected final void addHelpCardClass(final int helpCardId,
            final Class<? extends IHelpCard> clazz) {
        // IDs must be positive because getHelpCard treats IDs below 1 as "no card". Registering an
        // ID again replaces its class.
        if (helpCardId < 1) {
            throw new IllegalArgumentException("helpCardId was not positive");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("clazz was null");
        }
        helpCardArray.put(helpCardId, clazz);
    }

    /**
     * Internal method that gets called once by {@link #getHelpCard(IHelpCardDisplayer, AbstractCalneNiaActivity)}
     * that allows default initialization.
     * During this method, {@link #addHelpCardClass(int, Class)} should be called for each help card
     * or help card list.
     * 
     * @param activity
     *            reference to the running activity
     */
    protected abstract void init(final AbstractCalneNiaActivity<?> activity);

    /*
     * (non-Javadoc)
     * @see org.calnenia.android.common.helpcard.IHelpCardManager
     *      #getHelpCard(org.calnenia.android.common.helpcard.IHelpCardDisplayer,
     *                  org.calnenia.android.common.app.AbstractCalneNiaActivity)
     */
    @Override
    public IHelpCard getHelpCard(final IHelpCardDisplayer displayer,
            final AbstractCalneNiaActivity<?> activity) {
        // Activity might be destroyed
        if (activity.isFinishing()) {
            // A finishing activity gets no card. This check runs before preferences are touched or
            // init runs.
            return null;
        }

        // Shared state, so we have to synchronize this part!
        synchronized (this) {
            // The check sits inside the lock, so init runs once even if two threads ask at the
            // same time.
            if (this.counter < 0) {
                // Manager has not been initialized yet
                final CommonPreferences commonPreferences =
                        activity.getAppContext().getCommonPreferences(activity);
                this.counter = commonPreferences.getHelpCardManagerCounter(activity);
                this.lastCounterIncDate = commonPreferences.getHelpCardManagerLastIncDate(activity);

                // Initialize
                init(activity);
            }
        }

        // The active flag is read on every call, so switching the manager off takes effect without
        // re-initializing.
        final CommonPreferences commonPreferences =
                activity.getAppContext().getCommonPreferences(activity);

        // Check if manager is active
        if (!commonPreferences.isHelpCardManagerActive(activity)) {
            return null;
        }

        final Date now = new Date();
        final DateNoTime today = new DateNoTime();

        // Shared state, so we have to synchronize this part!
        synchronized (this) {
            // Handle counter
            if (this.lastCounterIncDate == null) {
                // First start
                this.counter = 0;
                // First start. The cycle begins at index 0 and today counts as the advance day, so
                // the counter next moves on a later day.
                this.lastCounterIncDate = now;
                // Persist in preferences
                commonPreferences.setHelpCardManagerCounter(activity, 0);
                commonPreferences.setHelpCardManagerLastIncDate(activity, now);
            } else if (today.after(this.lastCounterIncDate)) {
                // First card event today
                this.counter++;
                // Wrap to 0 before overflow. This keeps the counter non-negative, so the "not
                // loaded" marker and the index calculation stay valid.
                if (this.counter == Integer.MAX_VALUE) {
                    this.counter = 0;
                }
                this.lastCounterIncDate = now;
                // Persist in preferences
                commonPreferences.setHelpCardManagerCounter(activity, this.counter);
                commonPreferences.setHelpCardManagerLastIncDate(activity, now);
            }
        }

        // Get help card displayer ID
        final int helpCardDisplayerId = displayer.getHelpCardDisplayerId();
        if (helpCardDisplayerId < 1) {
            return null;
        }

        // Check for help card displayer display date
        final Date lastDismissDate =
                commonPreferences.getHelpCardDisplayerLastDismissDate(
                        activity, helpCardDisplayerId);
        // A dismissed displayer stays hidden while today is before its stored date. A null date
        // means it was never dismissed.
        if (lastDismissDate != null && today.before(lastDismissDate)) {
            return null;
        }

        // Get help card ID list
        final List<Integer> helpCardIdList = this.displayerListArray.get(helpCardDisplayerId);
        // A displayer with no registered list gets no card. Otherwise the counter wraps around the
        // list: counter 7 with 3 IDs gives index 1, so the shown card moves by one each day.
        if (helpCardIdList == null || helpCardIdList.isEmpty()) {
            return null;
        }

        // Cycle through the list when the counter exceeds its size
        final int cardsIndex = (this.counter < helpCardIdList.size()
                ? this.counter : (this.counter % helpCardIdList.size()));

        // Get help card ID
        final Integer helpCardId = helpCardIdList.get(cardsIndex);
        // Null or non-positive entries yield no card for this displayer today. No other entry is
        // tried instead.
        if (helpCardId == null) {
            return null;
        }
        if (helpCardId.intValue() < 1) {
            return null;
        }

        // Get help card class
        final Class<? extends IHelpCard> helpCardClass = this.helpCardArray.get(helpCardId.intValue());
        // An ID that is listed for a displayer but was never registered with addHelpCardClass
        // yields no card.
        if (helpCardClass == null) {
            return null;
        }
        
        // Instantiate the help card object
        final IHelpCard helpCard;
        try {
            // Needs an accessible no-arg constructor. Failures are recorded with the class name
            // and give null rather than an exception.
            helpCard = helpCardClass.newInstance();
        } catch (InstantiationException e) {
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException("Unable to instantiate help card (1): "
                            + helpCardClass.getCanonicalName()));
            return null;
        } catch (IllegalAccessException e) {
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException("Unable to instantiate help card (2): "
                            + helpCardClass.getCanonicalName()));
            return null;
        }
        
        // Check if help card is displayable
        if (!helpCard.canBeDisplayed(activity)) {
            // The card itself may decline. Nothing is then shown for this displayer, with no
            // fallback to another card.
            return null;
        }
        
        return helpCard;
    }

    /**
     * Inserts a list of help card IDs into the list of all help card displayers this manager manages.
     * Call this method in your implementation of {@link #init(AbstractCalneNiaActivity)}.
     * 
     * @param helpCardDisplayerId
     *            help card displayer ID to be associated with the help card list
     * @param helpCardIds
     *            list of help card IDs that will be presented to the user if the help card displayer is viewed
     */
    protected final void setHelpCardDisplayerIdList(final int helpCardDisplayerId,
            final List<Integer> helpCardIds) {
        // Displayer IDs must be positive for the same reason as card IDs. The list is stored as
        // given and replaces any earlier list for this displayer.
        if (helpCardDisplayerId <= 0) {
            throw new IllegalArgumentException("helpCardDisplayerId not positive");
        }
        if (helpCardIds == null) {
            throw new IllegalArgumentException("helpCardIds was null");
        }
        this.displayerListArray.put(helpCardDisplayerId, helpCardIds);
    }

}

package org.calnenia.android.common.util.listener;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for keeping a list of listeners and notifying them about events.<br>
 * Listeners are added by the method addListener. Concrete implementations of this class deliver an event to a single
 * listener in the method fireEvent(listener, args).<br>
 * <br>
 * The behaviour of this class can be changed by the properties of the constructor:
 * <ul>
 * <li>isSingleInstance: only the most recently added listener is kept</li>
 * <li>rememberEvents: the arguments of the last event are remembered and fired to listeners added later</li>
 * <li>oneInstancePerClass: a newly added listener replaces a listener of the same class</li>
 * </ul>
 *
 * @param <T>
 *            type of listener
 *
 */
abstract public class AbstractListenerManager<T>
{
    /**
     * Tag for the log entry written when replaying a remembered event to a new listener fails.
     */
    private static final String TAG = "AbstractListenerManager";

    /**
     * List of listeners.
     */
    private final List<T> list = new ArrayList<>();

    /**
     * If set to true only one listener is kept.
     */
    private final boolean isSingleInstance;

    /**
     * If set to true the last event is fired to newly added listeners.
     */
    private final boolean rememberEvents;

    /**
     * If set to true only one listener per class is kept.
     */
    private final boolean oneInstancePerClass;

    /**
     * Determines if a fireEvent call must be executed each time a new listener is added.
     */
    private boolean fireEventForNewListeners;

    /**
     * Arguments of the last event.
     */
    private Object[] lastEventArgs;

    /**
     * Constructor. See class description.
     */
    public AbstractListenerManager()
    {
        // Defaults: several listeners of any class, and the last event is replayed to listeners
        // added later.
        this(false, true, false);
    }

    /**
     * Constructor. See class description.
     *
     * @param isSingleInstance see class description
     * @param rememberEvents see class description
     * @param oneInstancePerClass see class description
     */
    public AbstractListenerManager(final boolean isSingleInstance, final boolean rememberEvents,
            final boolean oneInstancePerClass)
    {
        super();
        this.isSingleInstance = isSingleInstance;
        this.rememberEvents = rememberEvents;
        this.oneInstancePerClass = oneInstancePerClass;
    }

    /**
     * Returns the first listener in the list with the same class like the given class.
     *
     * @param c class to search
     * @return first listener with the same class
     */
    private T getInstanceOf(final Class<?> c)
    {
        // The same monitor is already held when called from addListener; Java monitors are
        // reentrant, so this does not block.
        synchronized (this.list)
        {
            // Matches the exact runtime class only, so a listener of a subclass is not treated as
            // the same class.
            return this.list.stream().filter(t -> t.getClass().equals(c)).findFirst().orElse(null);
        }
    }

    /**
     * Adds a listener.
     *
     * @param listener listener to add
     */
    public void addListener(final T listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.list)
        {
            // Adding a listener already in the list does nothing: it keeps its position and gets
            // no replay.
            if (!this.list.contains(listener))
            {
                // isSingleInstance wins over oneInstancePerClass; when both are set only the
                // single-instance rule applies.
                if (this.isSingleInstance)
                {
                    this.list.clear();
                }
                else if (this.oneInstancePerClass)
                {
                    final T oldListenerWithSameClass = getInstanceOf(listener.getClass());
                    if (oldListenerWithSameClass != null)
                    {
                        this.list.remove(oldListenerWithSameClass);
                    }
                }
                this.list.add(listener);
                // Only the new listener gets the replay; the listeners already registered are not
                // notified again.
                if (this.fireEventForNewListeners)
                {
                    try
                    {
                        // The stored array is the one passed to the last fireEvent, kept by
                        // reference, so later changes to a caller's array show up here.
                        fireEvent(listener, this.lastEventArgs);
                    }
                    catch (final IllegalArgumentException e)
                    {
                        // Only IllegalArgumentException is swallowed; anything else propagates,
                        // but the listener has already been added.
                        Log.e(TAG, "Exception while firing an event", e);
                    }
                }
            }
        }
    }

    /**
     * Removes all listeners and forgets the last event.
     */
    public void clear()
    {
        synchronized (this.list)
        {
            // Without this reset, listeners added after clear would still receive the event fired
            // before it.
            this.fireEventForNewListeners = false;
            this.lastEventArgs = null;
            this.list.clear();
        }
    }

    /**
     * Fires an event to all listeners.
     *
     * @param args arguments of the event
     */
    public void fireEvent(final Object... args)
    {
        synchronized (this.list)
        {
            // Without rememberEvents nothing is stored, so listeners added later never get a
            // replay.
            if (this.rememberEvents)
            {
                this.fireEventForNewListeners = true;
                this.lastEventArgs = args;
            }
            for (final T listener : new ArrayList<>(this.list))
            {
                // Listeners are notified in insertion order while the list lock is held.
                fireEvent(listener, args);
            }
        }
    }

    /**
     * Fires the event to the given listener.
     *
     * @param listener listener that should be notified
     * @param args arguments
     */
    abstract public void fireEvent(final T listener, final Object... args);

    /**
     * Removes a listener. Forgets the last event when no listener is left.
     *
     * @param listener listener to remove
     */
    public void removeListener(final T listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.list)
        {
            this.list.remove(listener);
            // The remembered event is dropped whenever the list ends up empty, including when the
            // listener was never registered.
            if (this.list.isEmpty())
            {
                this.fireEventForNewListeners = false;
                this.lastEventArgs = null;
            }
        }
    }
}

/*
 * Wraps each observer so that it forwards a value only when setValue has flagged it as pending.
 * Values that LiveData replays when an observer becomes active again are therefore swallowed. The
 * wrappers sit in a set kept in registration order. That set stops an observer being added twice
 * and decides which observer gets the value under the first-observer setting.
 */
package org.calnenia.android.common.util.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData whose values are events: each value set is delivered once to each observer (with
 * [LiveEventConfig.PreferFirstObserver] only to the first observer), not again when an observer
 * becomes active later.
 */
class LiveEvent<T>(private val config: LiveEventConfig = LiveEventConfig.Normal) : MediatorLiveData<T>() {

    private val observers = LinkedHashSet<ObserverWrapper<in T>>()

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // An observer that is already registered, even under another owner, is ignored rather than
        // wrapped twice.
        if (observers.any { it.observer === observer }) {
            return
        }
        val wrapper = ObserverWrapper(observer)
        observers.add(wrapper)
        super.observe(owner, wrapper)
    }

    @MainThread
    override fun observeForever(observer: Observer<in T>) {
        if (observers.any { it.observer === observer }) {
            return
        }
        val wrapper = ObserverWrapper(observer)
        observers.add(wrapper)
        super.observeForever(wrapper)
    }

    @MainThread
    override fun removeObserver(observer: Observer<in T>) {
        // LiveData itself removes the wrapper when its owner is destroyed, so the wrapper may
        // arrive here directly. Otherwise the matching wrappers are found by identity.
        if (observer is ObserverWrapper<*> && observers.remove(observer)) {
            super.removeObserver(observer)
            return
        }
        val iterator = observers.iterator()
        while (iterator.hasNext()) {
            val wrapper = iterator.next()
            if (wrapper.observer === observer) {
                iterator.remove()
                super.removeObserver(wrapper)
            }
        }
    }

    @MainThread
    override fun setValue(t: T?) {
        when (config) {
            // The flags are set before super.setValue, because that call dispatches at once to
            // active observers, which check the flag.
            LiveEventConfig.Normal -> observers.forEach { it.newValue() }
            LiveEventConfig.PreferFirstObserver -> observers.firstOrNull()?.newValue()
        }
        super.setValue(t)
    }

    private class ObserverWrapper<T>(val observer: Observer<T>) : Observer<T> {

        private var pending = false

        override fun onChanged(value: T) {
            if (pending) {
                pending = false
                observer.onChanged(value)
            }
        }

        fun newValue() {
            pending = true
        }
    }
}

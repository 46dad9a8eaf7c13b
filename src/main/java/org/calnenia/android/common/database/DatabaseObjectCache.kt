/*
 * Holds one object with two expiry rules: get() returns it only within maxCacheLifeTime of the
 * last set() and within minCacheLifeTime of the previous get() (or of set() if none). Each set()
 * also arms a Timer whose task posts a clear onto the main looper. All state changes go through
 * synchronized methods.
 */
package org.calnenia.android.common.database

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

internal class DatabaseObjectCache<T>(private val minCacheLifeTime: Long, private val maxCacheLifeTime: Long) {

	private val timer: Timer
	private val timerTaskHandler: Handler
	/**
	 * Half a second past maxCacheLifeTime, so the timed clear lands after get() already treats the
	 * object as expired.
	 */
	private val invalidationDelay: Long
	private var timerTask: TimerTask? = null
	private var obj: T? = null
	private var lastSet: Long? = null
	private var lastGet: Long? = null


	init {
		this.invalidationDelay = this.maxCacheLifeTime + 500L
		this.timer = Timer("Cache Invalidation Timer", false)
		this.timerTaskHandler = Handler(Looper.getMainLooper())
	}

	/**
	 * Reaches the cache through a WeakReference and clears it only if the cache is still
	 * reachable.
	 */
	private class InvalidateCacheRunnable(cache: DatabaseObjectCache<*>) : Runnable {
		private val cacheRef: WeakReference<DatabaseObjectCache<*>> = WeakReference<DatabaseObjectCache<*>>(cache)

		override fun run() {
			val cache = this.cacheRef.get()
			cache?.clear()
		}
	}

	@Synchronized
	private fun cancelTimer() {
		if (timerTask != null) {
			timerTask!!.cancel()
			timerTask = null
			// Removes cancelled tasks from the timer queue. An IllegalStateException is swallowed
			// so clearing still completes.
			try {
				timer.purge()
			} catch (e: IllegalStateException) {
				// ignore
			}

		}
	}

	@Synchronized
	private fun startTimer() {
		val task = object : TimerTask() {
			override fun run() {
				// The clear is posted to the main thread rather than run on the timer thread.
				timerTaskHandler.post(InvalidateCacheRunnable(this@DatabaseObjectCache))
			}
		}
		timerTask = task
		try {
			// If scheduling throws IllegalStateException, set() still keeps the object, and get()
			// still enforces expiry.
			timer.schedule(task, invalidationDelay)
		} catch (e: IllegalStateException) {
			// ignore
		}

	}

	@Synchronized
	fun clear() {
		cancelTimer()
		obj = null
		lastSet = null
		lastGet = null
	}

	@Synchronized
	fun get(): T? {
		if (lastSet == null) return null
		val now = System.currentTimeMillis()
		if (now - lastSet!! > maxCacheLifeTime) {
			clear()
			return null
		}
		// Sliding window example with min 1000 and max 5000: set at 0, get at 800 hits, get at
		// 1700 hits (900 < 1000), get at 2800 clears (1100 >= 1000).
		val last = if (lastGet == null) lastSet else lastGet
		if (now - last!! < minCacheLifeTime) {
			lastGet = now
			return obj
		}
		clear()
		return null
	}

	@Synchronized
	fun set(obj: T?) {
		if (obj == null) {
			clear()
		} else {
			// Cancelling first keeps at most one pending invalidation task.
			cancelTimer()
			this.obj = obj
			lastSet = System.currentTimeMillis()
			lastGet = null
			startTimer()
		}
	}

}

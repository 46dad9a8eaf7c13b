/*
 * Runs data access tasks one at a time, taken from a regular queue and a low-priority queue. add
 * queues a task, checkForExecution picks the next runnable one and hands it to the executor, and
 * the task must then be passed to finished so that the next one can start. All queue and
 * currentTask access locks on queueRegular. The snackbar hooks do nothing here and are meant for
 * subclasses to override.
 */
package org.calnenia.android.common.dataaccess.schedule

import android.app.Activity
import android.content.Context

import androidx.annotation.StringRes

import com.nispok.snackbar.Snackbar

import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority

open class SimpleScheduler(private val globalContext: Context) {

    val context: Context
        get() = globalContext

    val queueRegular = ArrayList<AbstractDataAccessTask<*>>()

    val queueLow = ArrayList<AbstractDataAccessTask<*>>()

    /**
     * The work queue is unbounded, so the pool never grows past its single core thread; the
     * maximum of 4 and the keep-alive go unused.
     */
    private val executor = ThreadPoolExecutor(1, 4, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    /**
     * While this is non-null no other task starts; only finished and reset set it back to null.
     */
    private var currentTask: AbstractDataAccessTask<*>? = null

    /**
     * Regular tasks are scanned in insertion order first, and the first one with no semaphore or a
     * successful tryAcquire wins; the low queue is tried only when none qualify. Example: with
     * regular [A whose semaphore has no permit, B with none], B runs ahead of A.
     */
    private fun checkForExecution() {
        synchronized(queueRegular) {
            if (currentTask == null) {
                if (!queueRegular.isEmpty() || !queueLow.isEmpty()) {
                    // check for currently executable tasks
                    //   -> first all high priority (regular)
                    for (task in queueRegular) {
                        val semaphore = task.semaphore
                        if (semaphore == null) {
                            // no semaphore - task can run immediately
                            currentTask = task
                            break
                        }
                        if (semaphore.tryAcquire()) {
                            currentTask = task
                            break
                        }
                    }
                    if (currentTask == null) {
                        //  -> then all low prio
                        for (task in queueLow) {
                            val semaphore = task.semaphore
                            if (semaphore == null) {
                                // no semaphore - task can run immediately
                                currentTask = task
                                break
                            }
                            if (semaphore.tryAcquire()) {
                                currentTask = task
                                break
                            }
                        }
                        if (currentTask != null) {
                            // Removing the chosen task leaves the queues holding only waiting
                            // tasks.
                            queueLow.remove(currentTask!!)
                            // The scheduler reference is set before execution so the running task
                            // can report back to finished.
                            currentTask!!.scheduler = this
                            executor.execute(currentTask!!)
                        }
                    } else {
                        queueRegular.remove(currentTask!!)
                        currentTask!!.scheduler = this
                        executor.execute(currentTask!!)
                    }
                } else {
                    // The snackbar is hidden only when nothing is running and both queues are
                    // empty.
                    hideSnackbar()
                }
            }
        }
    }

    /**
     * add a new task to the scheduler.
     * @param task new task
     */
    fun add(task: AbstractDataAccessTask<*>?) {
        task?.let {
            synchronized(queueRegular) {
                // Running and queued tasks with the same key get onCancelled, but they are not
                // removed from the queues. The new task is added only after these loops, so it is
                // never cancelled itself.
                task.singleInstanceKeyForScheduler?.let { key ->
                    if (currentTask != null && key == currentTask!!.singleInstanceKeyForScheduler) {
                        currentTask!!.onCancelled()
                    }
                    for (t in queueRegular) {
                        if (key == t.singleInstanceKeyForScheduler) {
                            t.onCancelled()
                        }
                    }
                    for (t in queueLow) {
                        if (key == t.singleInstanceKeyForScheduler) {
                            t.onCancelled()
                        }
                    }
                }
                // Every priority other than LOW goes to the regular queue.
                if (DataAccessTaskPriority.LOW === task.taskPriority) {
                    queueLow.add(task)
                } else {
                    queueRegular.add(task)
                }
            }
            checkForExecution()
            return
        }
        throw IllegalArgumentException("task was null")
    }

    /**
     * cancel the given task.
     * @param task to be canceled
     */
    fun cancel(task: AbstractDataAccessTask<*>?) {
        // A running task gets onCancelled but stays in currentTask, so the next task starts only
        // once finished is called for it.
        task?.let {
            synchronized(queueRegular) {
                if (currentTask != null && currentTask == task) {
                    currentTask!!.onCancelled()
                }
            }
            remove(task)
            checkForExecution()
            return
        }
        throw IllegalArgumentException("task was null")
    }

    /**
     * The base implementation shows nothing and returns null.
     */
    open fun displaySnackbar(
        activityRef: WeakReference<Activity?>,
        prio: SnackbarDisplayPriority, @StringRes textResId: Int
    ): Snackbar? {
        return null
    }

    /**
     * finishes a task (meaning other tasks can be executed).
     *
     * @param task
     * task to be registered as finished
     */
    fun finished(task: AbstractDataAccessTask<*>?) {
        // Only the current task clears the slot; passing any other task leaves it set but still
        // triggers another scheduling check.
        if (task != null) {
            synchronized(queueRegular) {
                if (currentTask != null && currentTask == task) {
                    currentTask = null
                }
            }
            checkForExecution()
        } else {
            throw IllegalArgumentException("task was null")
        }
    }

    /**
     * override this to hide snackbar.
     */
    open fun hideSnackbar() {}

    /**
     * remove a task from the scheduler.
     *
     * @param task
     * task to be removed
     */
    fun remove(task: AbstractDataAccessTask<*>?) {
        task?.let {
            synchronized(queueRegular) {
                // The task is removed from both queues, so callers do not need to know its
                // priority.
                queueRegular.remove(task)
                queueLow.remove(task)
            }
            return
        }
        throw IllegalArgumentException("task was null")
    }

    /**
     * reset scheduling (clears all queues and cancels the current task).
     */
    fun reset() {
        // Queued tasks are dropped without onCancelled; only the running task is cancelled.
        synchronized(queueRegular) {
            queueRegular.clear()
            queueLow.clear()
            if (currentTask != null) {
                currentTask!!.onCancelled()
                currentTask = null
            }
            hideSnackbar()
        }
    }

    /**
     * The default is a no-op; subclasses can show progress here.
     */
    open fun updateSnackbarText(
        activityRef: WeakReference<Activity?>,
        prio: SnackbarDisplayPriority, @StringRes textResId: Int,
        percentage: Double
    ) {
    }
}

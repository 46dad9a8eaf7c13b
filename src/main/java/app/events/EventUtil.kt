/*
 * Deletes the events of one type dated on or after a start date by chaining three asynchronous
 * data-access calls. It fetches the latest event, builds every day from the start date through
 * that event's date, fetches the events for those days, then starts one delete per distinct event.
 * Once every delete succeeds, it reports how many were deleted. Failures and cancellations from
 * the first two calls go straight to the caller, but from the deletes only the first one is
 * forwarded.
 */
package app.events

import android.util.Log
import java.util.Calendar
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.io.data.Event
import org.calnenia.ccnf.common.io.data.EventTypes
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess

object EventUtil {

  fun deleteEventsSince(
      activity: AbstractCalneNiaActivity<*>, dataAccess: ICcnfDataAccess,
      startDate: DateNoTime, type: EventTypes,
      callback: IDataAccessCallback<Int>
  ) {
    dataAccess.getLatestEvent(activity, object : IDataAccessCallback<Event> {
      override fun onSuccess(latestEvent: Event?) {
        // If the start is day 10 and the latest event is on day 8, the caller gets 0 and no
        // further call is made.
        if (latestEvent == null || latestEvent.date.before(startDate)) {
          callback.onSuccess(0)
          return  // nothing to delete
        }
        val calendar = Calendar.getInstance()
        calendar.time = startDate.toDate()
        // The start date passes through Calendar so the loop can step it one day at a time with
        // Calendar.add.
        var date = DateNoTime(calendar.time)
        val datesSinceStart = LinkedHashSet<DateNoTime>()
        // go from start date to latest event date in step of a single day
        while (!date.after(latestEvent.date.toDate())) {
          // For a start on day 1 and a latest event on day 3, the set ends up holding days 1, 2
          // and 3; DAY_OF_YEAR steps roll over into the next year.
          datesSinceStart.add(date)
          calendar.add(Calendar.DAY_OF_YEAR, 1)
          date = DateNoTime(calendar.time)
        }

        // delete all events dated from startDate on

        dataAccess.getEventsByDates(
            activity, object : IDataAccessCallback<Map<DateNoTime, Event?>> {
          override fun onSuccess(eventMap: Map<DateNoTime, Event?>?) {
            deleteEvents(eventMap)
          }

          private fun deleteEvents(eventMap: Map<DateNoTime, Event?>?) {
            if (eventMap == null || eventMap.isEmpty()) {
              callback.onSuccess(0)
              return  // nothing to delete
            }
            // Days without an event are dropped, and toSet collapses entries that are equal as
            // Events, so the number of delete calls matches the count the success check waits for.
            val eventsToDelete = eventMap.values.filterNotNull().toSet()
            if (eventsToDelete.isEmpty()) {
              callback.onSuccess(0)
              return  // nothing to delete
            }
            // Both atomics are shared by every delete callback, which may complete on other
            // threads; the failed flag is never reset.
            val counter = AtomicInteger(0)
            val failed = AtomicBoolean(false)
            for (eventToDelete in eventsToDelete) {
              // delete the event asynchronously
              dataAccess.deleteEvent(
                  activity, object : IDataAccessCallback<Void> {
                override fun onSuccess(result: Void?) {
                  // Each incrementAndGet returns a distinct value, so exactly one success sees the
                  // total: with 3 events, the third completion reports 3.
                  if (counter.incrementAndGet() == eventsToDelete.size) {
                    // all events have been deleted
                    Log.i(
                        "EventUtil", "Deleted " + eventsToDelete.size
                        + " events that were newer than the start date.")
                    callback.onSuccess(eventsToDelete.size)
                  }
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                  return false
                }

                // Only the first failed or cancelled delete is forwarded, and then the caller never
                // gets onSuccess.
                override fun onFailure(error: IDataAccessError?) {
                  if (failed.compareAndSet(false, true)) callback.onFailure(error)
                }

                override fun onCancelled() {
                  if (failed.compareAndSet(false, true)) callback.onCancelled()
                }
              }, eventToDelete.getId()
              )
            }
          }

          override fun callOnSuccessFromUiThread(): Boolean {
            return false
          }

          override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
          }

          override fun onCancelled() {
            callback.onCancelled()
          }
        }, datesSinceStart, type, false
        )
      }

      override fun callOnSuccessFromUiThread(): Boolean {
        return false
      }

      override fun onFailure(error: IDataAccessError?) {
        callback.onFailure(error)
      }

      override fun onCancelled() {
        callback.onCancelled()
      }
    }, type)
  }
}

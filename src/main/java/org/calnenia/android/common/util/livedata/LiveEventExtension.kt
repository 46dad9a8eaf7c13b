package org.calnenia.android.common.util.livedata

import androidx.lifecycle.LiveData

// transform LiveData to a single-shot LiveData
fun<T> LiveData<T>.toSingleEvent(): LiveData<T>  {
    val result = LiveEvent<T>()
    // Each source value is set again on the result; any single-shot behaviour comes from
    // LiveEvent.
    result.addSource(this) { t: T -> result.value = t }
    return result
}

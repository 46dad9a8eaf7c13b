/*
 * Wraps an untyped object, hands it back as a NetworkRequest, and bases equality, hashing and text
 * on that object, with null hashing to 0.
 */
package compat.network

import android.net.NetworkRequest
import androidx.work.Logger

class NetworkRequestCompat(private val wrapped: Any? = null) {

  companion object {
    val TAG: String = Logger.tagWithPrefix("NetworkRequestCompat")
  }

  fun getNetworkRequest(): NetworkRequest? {
    // An unchecked cast, so a non-null value of another type throws ClassCastException.
    return wrapped as NetworkRequest?
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NetworkRequestCompat) return false

    if (wrapped != other.wrapped) return false

    return true
  }

  override fun hashCode(): Int {
    return wrapped?.hashCode() ?: 0
  }

  override fun toString(): String {
    return "NetworkRequestCompat(wrapped=$wrapped)"
  }


}

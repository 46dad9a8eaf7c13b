/*
 * A sealed base that holds a read-only Int and can only be subclassed within its own package and
 * module.
 */
package datastore

sealed class IntValueBase(val value: Int)

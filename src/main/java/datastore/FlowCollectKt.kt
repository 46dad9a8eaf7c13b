/*
 * Returns whatever reader.read() yields inside runWith, ignoring the lambda's second parameter.
 */
package datastore

suspend fun <T> DataConnection<T>.collectWithFlag(): T {
  return runWith { reader, _ -> reader.read() }
}

/*
 * Module-internal extension property exposing the serializer cache stored in each Json instance.
 */
package app.json

import app.json.internal.SerializerCache

internal val Json.cache: SerializerCache get() = _cache

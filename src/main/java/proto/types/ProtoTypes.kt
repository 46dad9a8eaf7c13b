package proto.types

import androidx.health.platform.client.proto.r_2
import kotlin.reflect.KClass

/**
 * Builds the [r_2] proto type named after the type name of this [KClass].
 */
fun KClass<*>.toProtoType(): r_2 = r_2.U().w(getTypeName()).m()

/**
 * Throws UnsupportedOperationException for any class without an entry in recordTypeNames.
 */
fun KClass<*>.getTypeName(): String =
    recordTypeNames[this] ?: throw UnsupportedOperationException("Not supported yet: $this")

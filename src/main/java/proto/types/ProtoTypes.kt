package proto.types

import androidx.health.connect.client.impl.converters.datatype.RECORDS_CLASS_NAME_MAP as recordTypeNames
import androidx.health.platform.client.proto.DataProto
import kotlin.reflect.KClass

/**
 * Builds the [DataProto.DataType] proto type named after the type name of this [KClass].
 */
fun KClass<*>.toProtoType(): DataProto.DataType = DataProto.DataType.newBuilder().setName(getTypeName()).build()

/**
 * Throws UnsupportedOperationException for any class without an entry in recordTypeNames.
 */
fun KClass<*>.getTypeName(): String =
    recordTypeNames[this] ?: throw UnsupportedOperationException("Not supported yet: $this")

/*
 * Builds a Serialization from commonSerializersModule; each call constructs a new one.
 */
package fleet.ship

import fleet.common.commonSerializersModule
import fleet.rpc.core.Serialization

@Suppress("NOTHING_TO_INLINE")
inline fun createSerialization() = Serialization(commonSerializersModule)

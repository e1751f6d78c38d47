// Stand-in for the platform's fleet.common package: only what the ship launcher calls.
package fleet.common

import kotlinx.serialization.modules.SerializersModule

/**
 * The platform's common serializers; none are needed here.
 */
val commonSerializersModule: SerializersModule = SerializersModule {}

// Stand-in for the RPC framework's core (fleet.rpc.core): only what the ship launcher calls.
package fleet.rpc.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.modules.SerializersModule

class Serialization(val module: SerializersModule) : AbstractCoroutineContextElement(Serialization) {
  companion object Key : CoroutineContext.Key<Serialization>
}

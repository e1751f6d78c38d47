// Stand-in for the dock's connectors (fleet.dock.connectors): only what the ship launcher calls.
package fleet.dock.connectors

import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred

enum class DockPathKeys { bundledCodeCachePath, codeCachePath, logsPath, cachesPath, configPath }

/**
 * A value the dock hands over on the coroutine context, under [key].
 */
class DeferredElement<T>(override val key: Key<T>, val value: Deferred<T>) : CoroutineContext.Element {
  class Key<T> : CoroutineContext.Key<DeferredElement<T>>
}

val trustManager = DeferredElement.Key<TrustManager>()

val proxySettings = DeferredElement.Key<Map<String, String>>()

val machineId = DeferredElement.Key<String>()

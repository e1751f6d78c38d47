// Stand-in for the dock's API (fleet.dock.api): only what the ship launcher calls.
package fleet.dock.api

import fleet.api.HostId
import fleet.dock.connectors.DockPathKeys
import fleet.ship.TypedShipLauncher
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

data class ShipType(val type: String)

data class ShipId(val id: String)

class ShipParams(val config: String)

interface Ship

class BundleVersion(val version: String)

class ShipBundleDescriptor(val version: BundleVersion, val fsdAddress: String)

/**
 * A bundle of ships: its descriptor and a typed launcher for each ship type.
 */
class ShipBundle(val shipBundleDescriptor: ShipBundleDescriptor, val launchers: List<TypedShipLauncher<*>>) {
  /**
   * The launcher of [shipType]; an unknown type is an IllegalArgumentException.
   */
  @Suppress("UNCHECKED_CAST")
  fun findLauncher(shipType: ShipType): TypedShipLauncher<Any> =
    requireNotNull(launchers.find { it.shipType == shipType }) { "no launcher for ship type ${shipType.type}" } as TypedShipLauncher<Any>
}

interface ShipLauncher {
  suspend fun withShip(shipType: ShipType, shipParams: ShipParams, transientShipParams: Map<String, Any?>, shipId: ShipId, body: suspend CoroutineScope.(Ship) -> Unit)
}

interface ShipLauncherProvider {
  suspend fun withShipLauncher(shipBundle: ShipBundle, body: suspend CoroutineScope.(ShipLauncher) -> Unit)
}

class DockIdentity(val hostId: HostId) : AbstractCoroutineContextElement(DockIdentity) {
  companion object Key : CoroutineContext.Key<DockIdentity>
}

class DockPaths(private val paths: Map<DockPathKeys, Path>) : AbstractCoroutineContextElement(DockPaths) {
  companion object Key : CoroutineContext.Key<DockPaths>

  /**
   * The folder set for [key], or null.
   */
  fun getPath(key: DockPathKeys): Path? = paths[key]
}

/**
 * Ships' local storage, namespaced by a prefix on the coroutine context.
 */
object LocalStorage {
  class Prefix(val prefix: String) : AbstractCoroutineContextElement(Prefix) {
    companion object Key : CoroutineContext.Key<Prefix>
  }

  /**
   * Runs body with local storage under [prefix].
   */
  suspend fun <T> withPrefix(prefix: String, body: suspend CoroutineScope.() -> T): T = withContext(Prefix(prefix), body)
}

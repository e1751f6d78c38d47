// Example: a bundle's typed launcher, the host's part; it prints what it was handed.
package fleet.ship.example

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.Serializable

/**
 * The serializer below decodes a ship's JSON config into this class; for example {"greeting":"hi"}
 * becomes GreeterConfig("hi").
 */
@Serializable
data class GreeterConfig(val greeting: String)

/**
 * Launches greeter ships.
 */
class GreeterShipLauncher : TypedShipLauncher<GreeterConfig> {
  /**
   * ShipBundle.findLauncher compares this with the requested ShipType, so only ships of type
   * greeter reach this launcher.
   */
  override val shipType = ShipType("greeter")
  override val serializer = GreeterConfig.serializer()

  override suspend fun withShip(
    shipParams: GreeterConfig,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  ) {
    // The prefix is null when the caller's context has no LocalStorage.Prefix element, and then it
    // prints as null.
    val prefix = currentCoroutineContext()[LocalStorage.Prefix]?.prefix
    println("ship ${shipId.id}: $shipParams, local storage '$prefix', fsd ${localFsd.hostId} (pid ${localFsd.process.pid()}), $moduleLayerLoader")
    // body runs in a child scope, so withShip returns only once body and every coroutine it
    // launched have finished.
    coroutineScope { body(object : Ship {}) }
  }
}

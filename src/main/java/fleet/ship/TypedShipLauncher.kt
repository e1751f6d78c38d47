/*
 * Pairs a ship type with a serializer for its parameter type T, so withShip receives typed
 * parameters alongside an untyped map of transient ones.
 */
package fleet.ship

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer

/**
 * Launches ships of one [ShipType], with parameters described by [serializer].
 */
interface TypedShipLauncher<T : Any> {
  val shipType: ShipType
  val serializer: KSerializer<T>
  /**
   * body runs as a suspending CoroutineScope extension and receives the Ship that this launcher
   * provides.
   */
  suspend fun withShip(
    shipParams: T,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  )
}
